/*
 * Writes extra rows from production and outsourcing issue, supplement and return bills back into
 * the production material list (stock bill) when those bills are approved, and removes them again
 * when approval is reversed. Every public update or delete entry point first calls dealEntityInfo,
 * which rewrites the instance fields naming the order, stock, operation-plan and change-log
 * entities, so every later query and save depends on that call. On update, rows chosen by
 * packageWriteBackList become new stock entries with change logs and row links, and rows naming a
 * replacement material switch their stock entry's issue mode. On reversal, rows with no other
 * downstream links lose their stock entry, change log, link rows and tracker records. Both paths
 * then publish an auditCalMaterial event.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.botp.BotpRowLinkUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 领料单，补料单，生产退料单，委外领料单，委外退料单更新生产物料清单服务类。
 */
public class OutUpdateStockService {
    private static final Log logger = LogFactory.getLog(OutUpdateStockService.class);
    /**
     * Entity and entry keys start with production-order values, and dealEntityInfo overwrites them
     * on each update or delete call. That method only assigns on matching bill types and never
     * restores these starting values, so settings made by an earlier call on the same instance
     * stay in place for later calls.
     */
    private String stockEntity = "pom_mftstock";
    private String stockEntryEntity = "stockentry";
    private String xstocklogEntity = "pom_xmfstockchangelog";
    private String xstocklogEntryEntity = "entryentity";
    // 生产补料单手工新增组件清单分录行。
    private String xStocklogReasonEntity = ResManager.loadKDString("生产补料单手工新增组件清单分录行。", "OutUpdateStockService_0", "bd-mpdm-business",new Object[0]);
    // 组件清单外领料指定的替代组件分录的变更日志。
    private String xStocklogReasonEntityReplace = ResManager.loadKDString("组件清单外领料指定的替代组件分录的变更日志。", "OutUpdateStockService_1", "bd-mpdm-business",new Object[0]);
    private String orderEntity = "pom_mftorder";
    /**
     * Operation-plan entity queried by queryTechBills. updateMftStockEntry also compares the
     * loaded plan's name against prop_manftech to decide whether the process-sequence check
     * applies.
     */
    private String techEntity = "sfc_manftech";
    private String outEntity = "im_mdc_mftfeedorder";
    private String outEntryEntity = "billentry";
    /**
     * Name of the operation-number field on bill entries: oprno by default, and operationno for
     * outsourcing feed and return bills. It is appended to the load field lists, read in
     * insertEntryData and written back onto the bill row in writeBackMftStock.
     */
    private String outEntryOprnoEntity = "oprno";
    /**
     * Link table whose rows clearStockEntryInfo deletes when approval is reversed. Outsourcing
     * feed and return bills switch it to their own table.
     */
    private String outTcTable = "t_im_mdc_probill_tc";
    /**
     * Source entity key that marks a bill entry as coming from a material request. Such entries
     * keep their source ids during write-back and reversal, and canBeDeleted accepts downstream
     * rows of other entities only for them.
     */
    private String reqApplyEntity = "im_mdc_mftomreqapplybill";
    private String reqApplyEntryEntity = "billentry";
    private String returnEntryEntity = "billentry";

    /**
     * Sets this call's entity keys from the bill type and the production domain. The branches run
     * in order, and the domain check runs last, so it overrides the order, stock and
     * operation-plan keys set by earlier branches. For example, an outsourcing feed bill with
     * domain E ends with prop_mftstock as the stock entity but keeps om_xmfstockchangelog for logs
     * and operationno for the entry field. Unmatched bill types change only outEntity.
     */
    private void dealEntityInfo(String outBillEntityType, String productionDomain){
        outEntity = outBillEntityType;
        if ("im_mdc_omfeedbill".equals(outBillEntityType)){
            // 生产订单
            orderEntity = "om_mftorder";
            stockEntity = "om_mftstock";
            techEntity = "om_mfttechnics";
            xstocklogEntity = "om_xmfstockchangelog";
            outEntryOprnoEntity = "operationno";
            outTcTable = "t_im_mdc_omoutbill_tc";
            xStocklogReasonEntity = ResManager.loadKDString("委外补料单手工新增组件清单分录行。", "OutUpdateStockService_2", "bd-mpdm-business",new Object[0]);
        }
        if ("im_mdc_omreqapplybill".equals(outBillEntityType)){
            // 生产订单
            orderEntity = "om_mftorder";
            stockEntity = "om_mftstock";
            techEntity = "om_mfttechnics";
        }
        if ("im_mdc_mftreturnorder".equals(outBillEntityType)){
            xStocklogReasonEntity = ResManager.loadKDString("生产退料单手工新增组件清单分录行。", "OutUpdateStockService_19", "bd-mpdm-business",new Object[0]);
        }
        if ("im_mdc_omreturnbill".equals(outBillEntityType)){
            // 生产订单
            orderEntity = "om_mftorder";
            stockEntity = "om_mftstock";
            techEntity = "om_mfttechnics";
            xstocklogEntity = "om_xmfstockchangelog";
            outEntryOprnoEntity = "operationno";
            outTcTable = "t_im_mdc_omoutbill_tc";
            xStocklogReasonEntity = ResManager.loadKDString("委外退料单手工新增组件清单分录行。", "OutUpdateStockService_20", "bd-mpdm-business",new Object[0]);
        }
        if ("E".equals(productionDomain)){
            orderEntity = "prop_mftorder";
            stockEntity = "prop_mftstock";
            techEntity = "prop_manftech";
        }
    }

    /**
     * 按生产领域提交更新生产物料清单服务类。
     * @param outBillIds
     * @param outBillEntityType
     * @param productionDomain
     */
    public void updateNewStock(Set<Long> outBillIds, String outBillEntityType,String productionDomain){
        // Passes the caller's domain through, so domain E switches order, stock and operation-plan
        // work to the prop entities.
        updateStockImpl(outBillIds, outBillEntityType, productionDomain);
    }

    /**
     * 领料单，补料单，退料单提交更新生产物料清单服务类。
     * @param outBillIds
     * @param outBillEntityType
     */
    public void updateStock(Set<Long> outBillIds, String outBillEntityType) {
        // Passes an empty domain, so the domain E branch of dealEntityInfo never applies on this
        // path.
        updateStockImpl(outBillIds, outBillEntityType, "");
    }

    /**
     * 领料单，补料单，退料单提交更新生产物料清单服务类。
     * @param outBillIds
     * @param outBillEntityType
     * @param productionDomain
     */
    private void updateStockImpl(Set<Long> outBillIds, String outBillEntityType,String productionDomain) {
        // Must run first, because the queries, saves and link maintenance below all read the
        // entity keys that this call sets.
        dealEntityInfo(outBillEntityType, productionDomain);
        // 提交更新服务类
        List<DynamicObject> outBills;
        // Material request bills get only the replacement handling below. They never create new
        // stock entries or change logs through writeBackMftStock.
        if (StringUtils.equals("im_mdc_omreqapplybill",outBillEntityType) || StringUtils.equals("im_mdc_mftreqapplybill",outBillEntityType)) {
            outBills = queryMdcApplyBills(outBillIds);
        } else{

            // 退料单走退料单查询
            if (StringUtils.equals("im_mdc_mftreturnorder",outBillEntityType) || StringUtils.equals("im_mdc_omreturnbill", outBillEntityType)){
                outBills = queryReturnBills(outBillIds, outBillEntityType);
            }else{
                outBills = queryOutBills(outBillIds);
            }
            // feedEntryAndBillMap is filled for every entry but not read again on this path. Only
            // the order-flag map feeds the row selection.
            Map<Long, DynamicObject> feedEntryAndBillMap = new HashMap<>(16);
            Map<Long, Boolean> orderIdAndTransIsUpdateStockMap = new HashMap<>(16);
            // Fills orderIdAndTransIsUpdateStockMap with each order's transaction-type flag, which
            // packageWriteBackList needs in order to decide which rows qualify.
            packageWriteBackCondition(outBills, feedEntryAndBillMap, orderIdAndTransIsUpdateStockMap);
            List<DynamicObject> writeBackList = packageWriteBackList(outBills, orderIdAndTransIsUpdateStockMap);
            // When no row qualifies, nothing is allocated or saved. This happens, for example,
            // when every row already has a stock entry id or its order's transaction type
            // disallows write-back.
            if (CollectionUtils.isNotEmpty(writeBackList)) {
                writeBackMftStock(outBills, writeBackList);
            } else {
                logger.info("OutUpdateMftStockService todo writeBackList is empty.");
            }

        }
        // Return bills skip the switch to the replacement issue mode. Issue, supplement and
        // request bills run it after any write-back.
        if (!StringUtils.equals("im_mdc_mftreturnorder",outBillEntityType) && !StringUtils.equals("im_mdc_omreturnbill", outBillEntityType)){
            updateStockReplace(outBills);
        }
        // 重算物料需求计划
        if(StringUtils.equals(this.outEntity,outBillEntityType)){
            calAuditCalMaterial(outBills,"audit",productionDomain);
        }
    }

    /**
     * 对生产订单进行重算物料需求计划
     * @param outBills 领料单
     * @param operationKey audit提交unaudit反提交
     */
    private void calAuditCalMaterial(List<DynamicObject> outBills, String operationKey,String productionDomain) {
        if(CollectionUtils.isNotEmpty(outBills)){
            Set<Long> orderEntryids = new HashSet<>(16);
            Set<Long> orderids = new HashSet<>(16);
            for (DynamicObject outBill:outBills) {
                DynamicObjectCollection outBillEntrys = outBill.getDynamicObjectCollection(this.outEntryEntity);
                if(CollectionUtils.isNotEmpty(outBillEntrys)){
                    for (DynamicObject outBillEntry:outBillEntrys) {
                        // Sets remove duplicates, so several entries of the same order add its ids
                        // once.
                        orderids.add(outBillEntry.getLong("manubillid"));
                        orderEntryids.add(outBillEntry.getLong("manuentryid"));
                    }
                }
            }
            if(orderEntryids.size()>0&&orderids.size()>0) {
                Map<String, Object> calparam = new HashMap<>(8);
                calparam.put("orderentryids",orderEntryids);
                calparam.put("orderids",orderids);
                calparam.put("operate",  operationKey);
                // These three flags are sent with the same fixed values for both approval and
                // reversal.
                calparam.put("iscloseorder", "1");
                calparam.put("isautocal", "0");
                calparam.put("isautoflag","0");
                String modetype="1";
                if("im_mdc_omfeedbill".equals(this.outEntity)||"im_mdc_omreturnbill".equals(this.outEntity)){
                    modetype="2";
                }
                if("E".equals(productionDomain)){
                    modetype="9";
                }
                calparam.put("modetype",modetype );
                String jsonString = JSON.toJSONString(calparam);
                logger.info("outUpdateStockService start invoke auditCalMaterial " + operationKey);
                // The event name and the JSON string are the whole contract with the subscriber.
                // Key names and value types here must match what that subscriber reads.
                EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
                logger.info("outUpdateStockService end invoke auditCalMaterial " + operationKey);
            }
        }
    }

    /**
     * 领料单据进行替代组件更新生产物料清单处理。
     * @param outBills 领料单据
     */
    public void updateStockReplace(List<DynamicObject> outBills) {
        if(outBills == null || outBills.size() < 1){
            return;
        }
        Set<Long> needUpdateStockEntryIdSet = new HashSet<>(16);
        Map<Long,DynamicObject> stockEntryIdAndOutBill = new HashMap<>(16);
        Map<Long,DynamicObject> stockEntryIdAndOutBillEntry = new HashMap<>(16);
        for (DynamicObject outBill : outBills) {
            DynamicObjectCollection billEntrys = outBill.getDynamicObjectCollection(this.outEntryEntity);
            for (DynamicObject billEntry : billEntrys) {
                // 判断是否替代
                if(!billEntry.containsProperty("stockentryid")){
                    break;
                }
                long stockentryid = billEntry.getLong("stockentryid");
                long mainbillid = billEntry.getLong("mainbillid");
                String materialreplace = billEntry.getString("materialreplace");
                // Both conditions are needed: a blank replacement means no switch, and
                // stockentryid 0 means the row names no stock entry.
                if (StringUtils.isNotBlank(materialreplace) && stockentryid != 0){
                    needUpdateStockEntryIdSet.add(stockentryid);
                    stockEntryIdAndOutBill.put(stockentryid,outBill);
                    stockEntryIdAndOutBillEntry.put(stockentryid,billEntry);
                }
            }
        }
        // 将需要更新的组件清单分录查询出来
        QFilter stockQfiter = new QFilter("stockentry.id","in",needUpdateStockEntryIdSet);
        // Loads whole stock bills with the getStockSelectProperties field list, so that the saved
        // bills and the change-log entries carry every field that is read from them.
        DynamicObject[] stockBills = BusinessDataServiceHelper.load(this.stockEntity, getStockSelectProperties(), stockQfiter.toArray());
        List<DynamicObject> updateStockBills = new ArrayList<>(16);
        // 存储需记录变更日志的生产物料清单分录Id。
        Set<Long> needStockLogSet = new HashSet<>(16);
        Map<Long,String> stockBillEntryIdAndOldIssueMode = new HashMap<>(16);
        for (DynamicObject stockBill:stockBills){
            DynamicObjectCollection stockBillEntrys = stockBill.getDynamicObjectCollection(stockEntryEntity);
            for (DynamicObject stockBillEntry : stockBillEntrys) {
                long stockBillEntryId = stockBillEntry.getLong("id");
                String issuemode = stockBillEntry.getString("issuemode");
                // The old mode is recorded before it is overwritten so the log can show the
                // transition. For example, an entry in mode A becomes C and logs the issue text,
                // an arrow, then the no-issue text.
                if (!StringUtils.equals(issuemode,"C") && needUpdateStockEntryIdSet.contains(stockBillEntryId)){
                    stockBillEntry.set("issuemode","C");
                    // The contains check keeps each stock bill in the list once, even when several
                    // of its entries switch.
                    if (!updateStockBills.contains(stockBill)) {
                        updateStockBills.add(stockBill);
                    }
                    needStockLogSet.add(stockBillEntryId);
                    stockBillEntryIdAndOldIssueMode.put(stockBillEntryId,issuemode);
                }
            }
        }
        if (!updateStockBills.isEmpty()){
            // Logs are built afterwards from the same bill objects' entries. needStockLogSet
            // filters them, so only switched entries get a log.
            SaveServiceHelper.save(updateStockBills.toArray(new DynamicObject[updateStockBills.size()]));
            List<DynamicObject> xmfStockLogList = new ArrayList<>(10);
            // 如果查询到数据，进行变更日志保存。
            for (DynamicObject updateStockBill : updateStockBills) {
                DynamicObjectCollection stockBillEntrys = updateStockBill.getDynamicObjectCollection(stockEntryEntity);
                for (DynamicObject stockBillEntry : stockBillEntrys) {
                    long stockBillEntryId = stockBillEntry.getLong("id");
                    if(needStockLogSet.contains(stockBillEntryId)){
                        String oldIssueMode = stockBillEntryIdAndOldIssueMode.get(stockBillEntryId);
                        xmfStockLogList.add(insertXmftOrderLogByReplace(stockBillEntry,stockEntryIdAndOutBillEntry.get(stockBillEntryId),updateStockBill,stockEntryIdAndOutBill.get(stockBillEntryId),oldIssueMode));
                    }
                }
            }
            // The list is empty only when no switched entry was found while walking the saved
            // bills.
            if(!xmfStockLogList.isEmpty()){
                SaveServiceHelper.save(xmfStockLogList.toArray(new DynamicObject[xmfStockLogList.size()]));
            }
        }
    }

    /**
     * 由生产补退料单，触发变更日志保存。
     * @param stockentry 组件清单单据分录。
     * @param feedBillEntry 生产补退料单据分录。
     * @param stockBill 组件清单单据。
     * @param feedBill 生产补退料单据。
     * @param oldIssueMode 原领料方式。
     * @return {@link DynamicObject}
     */
    private DynamicObject insertXmftOrderLogByReplace(DynamicObject stockentry,DynamicObject feedBillEntry,DynamicObject stockBill,DynamicObject feedBill,String oldIssueMode) {
        // Creates an empty change log of the current log entity and has
        // dealXMftOrderChangeLogByReplace fill it. The caller collects the result and saves it.
        DynamicObject xmftstocklog = BusinessDataServiceHelper.newDynamicObject(this.xstocklogEntity);
        xmftstocklog = dealXMftOrderChangeLogByReplace(xmftstocklog, stockentry, stockBill, feedBillEntry, feedBill,oldIssueMode);
        return xmftstocklog;
    }

    private DynamicObject dealXMftOrderChangeLogByReplace(DynamicObject xmftstocklog, DynamicObject stockentry, DynamicObject stockBill, DynamicObject feedBillEntry, DynamicObject feedBill, String oldIssueMode) {
        // The header points back to the bill and entry that caused the change. The change number
        // is that bill's billno rather than a generated number as in dealXMftOrderChangeLog, and
        // the creator is the bill's auditor.
        xmftstocklog.set("stockchangeid", feedBill.getPkValue());
        xmftstocklog.set("stockchangeentryid", feedBillEntry.getPkValue());
        xmftstocklog.set("org",stockBill.get("org"));
        xmftstocklog.set("changeno",feedBill.get("billno"));
        xmftstocklog.set("billstatus", "C");
        xmftstocklog.set("creator", feedBill.get("auditor"));
        xmftstocklog.set("reason", xStocklogReasonEntityReplace);
        xmftstocklog.set("entryidf", stockentry.getPkValue());
        xmftstocklog.set("stockno", stockBill.getString("billno"));
        xmftstocklog.set("stockentryid", stockentry.getPkValue());
        xmftstocklog.set("stockid", stockBill.getPkValue());
        xmftstocklog.set("stockchangeentryseq", stockBill.getPkValue());
        DynamicObjectCollection entryentity = xmftstocklog.getDynamicObjectCollection(this.xstocklogEntryEntity);
        DynamicObject addNew = entryentity.addNew();
        // Adds exactly one log entry, whose issue-mode text shows the old mode turning into no
        // issue.
        createStockChangeLogEntryByReplace(addNew, stockentry,getIssueMode(oldIssueMode));
        return xmftstocklog;
    }

    /**
     * 获取组件领料策略替换后文件描述。
     * @param oldIssueMode
     * @return 组件领料策略替换后文件描述。
     */
    public String getIssueMode(String oldIssueMode) {
        StringBuilder issueModeValue = new StringBuilder(50);
        if (StringUtils.equals("A",oldIssueMode)){
            issueModeValue.append(ResManager.loadKDString("生产领料", "OutUpdateStockService_3","bd-mpdm-business",new Object[0]));
        }else if (StringUtils.equals("B",oldIssueMode)){
            issueModeValue.append(ResManager.loadKDString("直送", "OutUpdateStockService_4","bd-mpdm-business",new Object[0]));
        }
        issueModeValue.append("->").append(ResManager.loadKDString("不领料","OutUpdateStockService_5","bd-mpdm-business",new Object[0]));
        return issueModeValue.toString();
    }

    /**
     * 生成更新后的生产物料清单，进行替代组件变更日志分录行处理。
     * @param addNew 生产物料清单变更日志分录行。
     * @param stockentry 生产物料清单分录行。
     * @param issueMode 组件领料策略替换后文件描述。
     */
    private void createStockChangeLogEntryByReplace(DynamicObject addNew, DynamicObject stockentry,String issueMode) {
        // Copies the stock entry's values into the log entry as display text through
        // addNewEntryValue, using change type B. Quantities use the unit's precision, or 4 when
        // the entry has no unit. Unlike createStockChangeLogEntry, the issue mode is the
        // ready-made transition text passed in, not the entry's own value.
        DynamicObject materialUnitid = stockentry.getDynamicObject("materialunitid");
        int precision = materialUnitid == null? 4 : materialUnitid.getInt("precision");
        addNew.set("entrychangetype","B");
        addNew.set("materialid",stockentry.get("materialid"));
        addNew.set("qtytype",stockentry.get("qtytype"));
        addNew.set("useratio",stockentry.get("useratio"));
        addNew.set("qtynumerator",addNewEntryValue(stockentry.get("qtynumerator"),"qtynumerator",precision));
        addNew.set("qtydenominator",addNewEntryValue(stockentry.get("qtydenominator"),"qtydenominator",precision));
        addNew.set("wastagerateformula",addNewEntryValue(stockentry.get("wastagerateformula"),"wastagerateformula",precision));
        addNew.set("fixscrap",addNewEntryValue(stockentry.get("fixscrap"),"fixscrap",precision));
        addNew.set("scraprate",addNewEntryValue(stockentry.get("scraprate"),"scraprate",precision));
        addNew.set("standqty",addNewEntryValue(stockentry.get("standqty"),"standqty",precision));
        addNew.set("demandqty",addNewEntryValue(stockentry.get("demandqty"),"demandqty",precision));
        addNew.set("unissueqty",addNewEntryValue(stockentry.get("unissueqty"),"unissueqty",precision));
        addNew.set("useqty",addNewEntryValue(stockentry.get("useqty"),"useqty",precision));
        addNew.set("wipqty",addNewEntryValue(stockentry.get("wipqty"),"wipqty",precision));
        addNew.set("supplymode",addNewEntryValue(stockentry.get("supplymode"),"supplymode",precision));
        addNew.set("supplierid",addNewEntryValue(stockentry.get("supplierid"),"supplierid",precision));
        addNew.set("supplyorgid",addNewEntryValue(stockentry.get("supplyorgid"),"supplyorgid",precision));
        addNew.set("warehouseid",addNewEntryValue(stockentry.get("warehouseid"),"warehouseid",precision));
        addNew.set("location",addNewEntryValue(stockentry.get("location"),"location",precision));
        addNew.set("outorgunitid",addNewEntryValue(stockentry.get("outorgunitid"),"outorgunitid",precision));
        addNew.set("outwarehouseid",addNewEntryValue(stockentry.get("outwarehouseid"),"outwarehouseid",precision));
        addNew.set("outwarehouseid",addNewEntryValue(stockentry.get("outwarehouseid"),"outwarehouseid",precision));
        addNew.set("outlocation",addNewEntryValue(stockentry.get("outlocation"),"outlocation",precision));
        addNew.set("issuemode",issueMode);
        addNew.set("isbackflush",addNewEntryValue(stockentry.get("isbackflush"),"isbackflush",precision));
        addNew.set("isbulkmaterial",addNewEntryValue(stockentry.get("isbulkmaterial"),"isbulkmaterial",precision));
        addNew.set("iskeypart",addNewEntryValue(stockentry.get("iskeypart"),"iskeypart",precision));
        addNew.set("overissuecontrl",addNewEntryValue(stockentry.get("overissuecontrl"),"overissuecontrl",precision));
        addNew.set("issinhighlimit",addNewEntryValue(stockentry.get("issinhighlimit"),"issinhighlimit",precision));
        addNew.set("extraratioqty",addNewEntryValue(stockentry.get("extraratioqty"),"extraratioqty",precision));
        addNew.set("issinlowlimit",addNewEntryValue(stockentry.get("issinlowlimit"),"issinlowlimit",precision));
        addNew.set("lackraitioqty",addNewEntryValue(stockentry.get("lackraitioqty"),"lackraitioqty",precision));
        addNew.set("demanddate",addNewEntryValue(stockentry.get("demanddate"),"demanddate",precision));
        // processseq is written only when the stock entry has that property and, through setValue,
        // the log entry has it as well.
        if(stockentry.containsProperty("processseq")){
            setValue(addNew, "processseq", addNewEntryValue(stockentry.get("processseq"),"processseq",precision));
        }
        addNew.set("oprno",addNewEntryValue(stockentry.get("oprno"),"oprno",precision));

    }

    /**
     * 获取生产物料清单加载字段。
     * @return
     */
    public String getStockSelectProperties() {
        // Field list for loading whole stock bills. It covers billno, productid and org on the
        // header plus the stockentry fields read by the replacement handling and its change log.
        String selectProperties = "billno,productid,org,stockentry.id,stockentry.rework,stockentry.materielmasterid,stockentry.materielinv,stockentry.materialid,stockentry.entryconfiguredcode,stockentry.materialunitid,stockentry.bomreversion,stockentry.batchno,stockentry.lot,stockentry.qtytype,stockentry.isstep,stockentry.useratio,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.wastagerateformula,stockentry.fixscrap,stockentry.scraprate,stockentry.standqty,stockentry.demandqty,stockentry.actissueqty,stockentry.unissueqty,stockentry.pushapplybaseqty,stockentry.outqty,stockentry.useqty,stockentry.avbbaseqty,stockentry.reservebaseqty,stockentry.iscannegative,stockentry.childbomid,stockentry.childbomversion,stockentry.childauxpropertyid,stockentry.supplymode,stockentry.supplierid,stockentry.isstockallot,stockentry.supplyorgid,stockentry.warehouseid,stockentry.location,stockentry.outorgunitid,stockentry.outwarehouseid,stockentry.outlocation,stockentry.issuemode,stockentry.isbackflush,stockentry.backflushtime,stockentry.iskeypart,stockentry.overissuecontrl,stockentry.issinhighlimit,stockentry.extraratioqty,stockentry.issinlowlimit,stockentry.lackraitioqty,stockentry.leadtime,stockentry.demanddate,stockentry.childremarks,stockentry.setuplocation,stockentry.rejectedqty,stockentry.feedingqty,stockentry.allotqty,stockentry.scrapqty,stockentry.wipqty,stockentry.cansendqty,stockentry.workprocedureid,stockentry.isbomextend,stockentry.entrychangetype,stockentry.isbulkmaterial,stockentry.srcbillid,stockentry.srcbillentryid,stockentry.processseq,stockentry.workplanid,stockentry.replaceplan,stockentry.oprno,stockentry.priority,stockentry.ecostcenter,stockentry.parentmaterial,stockentry.workstation,stockentry.outsupplier,stockentry.isjumplevel,stockentry.promaterentryid,stockentry.sourcetype,stockentry.bomentryid,stockentry.machiningtype,stockentry.operationdesc,stockentry.oprworkcenter,stockentry.ismainreplace";
        return selectProperties;
    }

    /**
     * 按生产领域反审核更新生产物料清单服务类。
     * @param outBillIds
     * @param outBillEntityType
     * @param productionDomain
     */
    public void deleteNewStock(Set<Long> outBillIds, String outBillEntityType,String productionDomain){
        // Keeps the caller's domain, so domain E reversals work on the prop entities.
        deleteStockImpl(outBillIds, outBillEntityType, productionDomain);
    }

    /**
     * 领料单,补料单,生产退料单反审核更新生产物料清单服务类。
     *
     * @param outBillIds 领料单或补料单或生产退料单内码。
     * @param outBillEntityType 单据标识。
     */
    public void deleteStock(Set<Long> outBillIds, String outBillEntityType) {
        // Passes an empty domain, so reversals on this path use the production or outsourcing
        // entities chosen by bill type alone.
        deleteStockImpl(outBillIds, outBillEntityType, "");
    }


    /**
     * Reverses an earlier write-back, and the order of steps matters. Deletable entries are found
     * through link tracking before anything is removed, stock entries and their change logs are
     * deleted next, and only then are the bill entries' references, link rows and tracker records
     * cleared. Material request bills have no branch here and load through queryOutBills under the
     * entity set by dealEntityInfo.
     */
    private void deleteStockImpl(Set<Long> outBillIds, String outBillEntityType,String productionDomain) {
        dealEntityInfo(outBillEntityType, productionDomain);
        // 反审核更新服务类
        List<DynamicObject> outBills = new ArrayList<>(16);
        if (StringUtils.equals("im_mdc_mftreturnorder",outBillEntityType) || StringUtils.equals("im_mdc_omreturnbill", outBillEntityType)) {
            outBills = queryReturnBills(outBillIds, outBillEntityType);
        } else {
            outBills = queryOutBills(outBillIds);
        }

        // Returns only entries that were added on the bill and whose stock entry has no other
        // downstream rows; see canBeDeleted.
        Set<DynamicObject> deleteEntrys = queryDeleteSrcStockEntrys(outBills);
        // 根据stockentryId将组件清单的分录删除
        Set<Long> stockEntryIds = new HashSet<>(16);
        for (DynamicObject deleteEntry : deleteEntrys) {
            // Several bill entries may carry the same stock entry id, and the set collapses them
            // into one.
            stockEntryIds.add(deleteEntry.getLong("mainbillentryid"));
        }
        deleteStockEntrys(stockEntryIds);
        // 清除单据分录上的生产物料清单引用及关联关系
        clearStockEntryInfo(deleteEntrys, outBills);

        // This holds on every call for the same reason as in updateStockImpl, so each reversal
        // republishes with the unaudit key.
        if(StringUtils.equals(this.outEntity,outBillEntityType)){
            calAuditCalMaterial(outBills,"unaudit",productionDomain);
        }
    }

    /**
     * 根据单据Id，批量查询出相关的生产补料单据。
     *
     * @param outBillIds 领料单、补料单、退料单据Id。
     * @return outBills 领料单、补料单、退料单据DynamicObject集合。
     */
    private List<DynamicObject> queryOutBills(Set<Long> outBillIds) {
        // Loads bills of the current outEntity with a fixed field list plus the bill's own
        // operation-number field. A null or empty id set returns an empty list without querying.
        // Otherwise the result is a fixed-size list wrapping the loaded array, so callers must not
        // add to or remove from it.
        List<DynamicObject> outBills = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(outBillIds)) {
            QFilter qFilter = new QFilter("id", "in", outBillIds);
            String selectProperties = "id,billno,needtime,billstatus,biztype,invscheme,qty,material,srcbillentity,srcbillid,"
                    + "srcbillentryid,srcbillnumber,srcbillentryseq,mainbillentity,mainbillid,mainbillentryid,mainbillnumber,"
                    + "mainbillentryseq,billtype,biztime,billentry,manubill,manubillid,manuentry,manuentryid,baseqty,ischargeoff,"
                    + "isbackflush,isvirtualbill,org,bizorg,billcretype,auditor,bookdate,lastupdateuser,lastupdatetime,billhead_lk,"
                    + "billentry.stockentryid,billentry.stockno,billentry.stockentry,billentry.stockid,billentry.material,billentry.configuredcode,"
                    + "billentry.lotnumber,billentry.baseunit,billentry.auxpty,billentry.outownertype,billentry.outowner,"
                    + "billentry.warehouse,billentry.location,billentry.oprno,billentry.processseq,billentry.isadd,"
                    + "billentry.workprocedureid,billentry.operationdesc,billentry.oprworkcenter,billentry.workstation,"
                    + "billentry.workstation,billentry.billentry_lk,billentry.billentry_lk_stableid,billentry.billentry_lk_sbillid,"
                    + "billentry.billentry_lk_sid,billentry.linetype,billentry.materialname,billentry.isrework,billentry.feedreason,"
                    + "billentry.lot,billentry.isrework,billentry.updatestockresult,billentry.ecostcenter,billentry.manuentryid,"
                    + "billentry.baseqty,billentry.seq,billentry.srcbillentity,billentry.materialreplace,billentry.stockentryid,"
                    + "billentry." + this.outEntryOprnoEntity;
            // Only the listed fields are loaded. Any field read later on these bills or their
            // entries has to appear in this list.
            DynamicObject[] load = BusinessDataServiceHelper.load(this.outEntity, selectProperties, new QFilter[]{qFilter});

            outBills = Arrays.asList(load);
        }
        return outBills;
    }

    /**
     * Uses the same field list as queryOutBills, but the entity comes from the argument. Return
     * bills therefore load under their own type, which after dealEntityInfo also equals outEntity.
     */
    private List<DynamicObject> queryReturnBills(Set<Long> outBillIds, String returnEntity) {
        List<DynamicObject> returnBills = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(outBillIds)) {
            QFilter qFilter = new QFilter("id", "in", outBillIds);
            String selectProperties = "id,billno,needtime,billstatus,biztype,invscheme,qty,material,srcbillentity,srcbillid,"
                    + "srcbillentryid,srcbillnumber,srcbillentryseq,mainbillentity,mainbillid,mainbillentryid,mainbillnumber,"
                    + "mainbillentryseq,billtype,biztime,billentry,manubill,manubillid,manuentry,manuentryid,baseqty,ischargeoff,"
                    + "isbackflush,isvirtualbill,org,bizorg,billcretype,auditor,bookdate,lastupdateuser,lastupdatetime,billhead_lk,"
                    + "billentry.stockentryid,billentry.stockno,billentry.stockentry,billentry.stockid,billentry.material,billentry.configuredcode,"
                    + "billentry.lotnumber,billentry.baseunit,billentry.auxpty,billentry.outownertype,billentry.outowner,"
                    + "billentry.warehouse,billentry.location,billentry.oprno,billentry.processseq,billentry.isadd,"
                    + "billentry.workprocedureid,billentry.operationdesc,billentry.oprworkcenter,billentry.workstation,"
                    + "billentry.workstation,billentry.billentry_lk,billentry.billentry_lk_stableid,billentry.billentry_lk_sbillid,"
                    + "billentry.billentry_lk_sid,billentry.linetype,billentry.materialname,billentry.isrework,billentry.feedreason,"
                    + "billentry.lot,billentry.isrework,billentry.updatestockresult,billentry.ecostcenter,billentry.manuentryid,"
                    + "billentry.baseqty,billentry.seq,billentry.srcbillentity,billentry.materialreplace,billentry.stockentryid,"
                    + "billentry." + this.outEntryOprnoEntity;
            // As in queryOutBills, the returned list is fixed-size and wraps the loaded array.
            DynamicObject[] load = BusinessDataServiceHelper.load(returnEntity, selectProperties, new QFilter[]{qFilter});
            returnBills = Arrays.asList(load);
        }
        return returnBills;
    }

    /**
     * 批量查询领料申请单DynamicObject集合。
     *
     * @param applyBillIds
     * @return {@link List <  DynamicObject  >}
     */
    private List<DynamicObject> queryMdcApplyBills(Set<Long> applyBillIds) {
        // Loads request bills from im_mdc_mftomreqapplybill with a narrow field list: bill number,
        // auditor, main bill references, and the entry fields that the replacement handling reads.
        // Empty input returns an empty list.
        List<DynamicObject> outBills = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(applyBillIds)) {
            QFilter qFilter = new QFilter("id", "in", applyBillIds);
            StringBuilder selectProperties = new StringBuilder(200);
            selectProperties.append("id,billno,auditor,mainbillentity,mainbillid,mainbillentryid,mainbillnumber,mainbillentryseq,billtype,biztime,");
            selectProperties.append("billentry.stockentryid,billentry.stockno,billentry.stockentry,billentry.stockid,");
            selectProperties.append("billentry.materialreplace,billentry.stockentryid");
            DynamicObject[] load = BusinessDataServiceHelper.load("im_mdc_mftomreqapplybill", selectProperties.toString(), new QFilter[]{qFilter});
            outBills = Arrays.asList(load);
        }
        return outBills;
    }

    /**
     * Reserves size new primary keys for the stock entry table, named entity.stockentry. New
     * entries can then carry their ids before the stock bill is saved, so bill entries, logs and
     * links can refer to them.
     */
    private long[] getMftStockEntryIds(String billName, int size) {
        ORM orm = ORM.create();
        long[] ids = orm.genLongIds(billName + "." + this.stockEntryEntity, size);
        return ids;
    }

    /**
     * 通过生产订单分录Id，批量查询生产订单分录。
     * @param orderEntryIdSet
     * @return {@link Map < Long, DynamicObject >}
     */
    private Map<Long, DynamicObject> queryOrderEntryMap(Set<Long> orderEntryIdSet) {
        // Maps each loaded order tree entry id to its entry. The entry supplies baseqty for the
        // denominator and planbegintime for the fallback demand date. Empty input returns an empty
        // map.
        Map<Long, DynamicObject> orderEntryMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIdSet);
            String selectProperties = "treeentryentity.planbegintime,treeentryentity.baseqty,treeentryentity.id";
            // Only planbegintime, baseqty and id are loaded, so nothing else may be read from
            // these entries.
            DynamicObject[] orderList = BusinessDataServiceHelper.load(this.orderEntity, selectProperties, new QFilter[]{qFilter});
            for (DynamicObject orderBill : orderList) {
                DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderBillEntry : orderBillEntrys) {
                    orderEntryMap.put(orderBillEntry.getLong("id"), orderBillEntry);
                }
            }
        }
        return orderEntryMap;
    }

    /**
     * 通过生产订单分录Id，批量查询工序计划。
     * @param orderEntryIdSet
     * @return {@link List < DynamicObject >}
     */
    private List<DynamicObject> queryTechBills(Set<Long> orderEntryIdSet) {
        // Loads operation plans whose mftentryseq matches one of the order entry ids and whose
        // billstatus is C. writeBackMftStock then matches them to a stock bill through that order
        // entry.
        List<DynamicObject> techBillList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {
            QFilter techQFilter = new QFilter("mftentryseq", "in", orderEntryIdSet);
            techQFilter.and(new QFilter("billstatus", "=", "C"));
            String techSelectProperties =
                    "mftentryseq,oprentryentity,oprentryentity.oprno,oprentryentity.oprparent,"
                            + "oprentryentity.oprworkcenter,oprentryentity.machiningtype,oprentryentity.supplier,oprentryentity.oproperation,"
                            + "oprentryentity.workstation,oprentryentity.oprdescription";
            // The list is fixed-size, and writeBackMftStock scans it once per stock bill.
            DynamicObject[] techList = BusinessDataServiceHelper.load(this.techEntity, techSelectProperties, new QFilter[]{techQFilter});
            techBillList = Arrays.asList(techList);
        }
        return techBillList;
    }



    /**
     * 回写生产领料单、生产退料单、委外领料单、委外退料单、补料单，生产物料清单。
     *
     * @param outBills   领料单、补料单、退料（委外退料）单据
     * @param wBackList 存在生产领料或退料（委外退料）信息的表体。
     */
    private void writeBackMftStock(List<DynamicObject> outBills, List<DynamicObject> wBackList) {
        int newEntrySize = wBackList.size();
        // Each row is attached to at most one stock bill, so reserving one id per row is enough. A
        // row whose stock bill is missing leaves its id unused.
        long[] genstockEntryIds = getMftStockEntryIds(this.stockEntity, newEntrySize);
        int newEntryIdIndex = 0;
        Set<Long> stockIdSet = new HashSet<>(16);
        Set<Long> orderEntryIdSet = new HashSet<>(16);
        Set<Long> outEntryIdSet = new HashSet<>(16);
        // Each write-back row contributes its stock bill, its order entry and its own id.
        // outEntryIdSet later picks these rows out of the full bills.
        for (DynamicObject feedBillColRow : wBackList) {
            stockIdSet.add(feedBillColRow.getLong("mainbillid"));
            orderEntryIdSet.add(feedBillColRow.getLong("manuentryid"));
            outEntryIdSet.add(feedBillColRow.getLong("id"));
        }
        // 待保存的生产物料清单
        List<DynamicObject> stockList = new ArrayList<>(10);
        // 批量查询生产订单
        Map<Long, DynamicObject> orderEntryMap = queryOrderEntryMap(orderEntryIdSet);
        // 批量查询工序计划
        List<DynamicObject> techList = queryTechBills(orderEntryIdSet);
        List<DynamicObject> xStockLogList = new ArrayList<>(10);
        // 在组件需求分录维护对应的生产领料单、生产退料单、补料单信息。
        List<Map<String, Object>> linkList = new ArrayList<>(10);
        for (Iterator<Long> iterator = stockIdSet.iterator(); iterator.hasNext(); ) {
            // Stock bills are loaded one at a time with all fields. An id with no stock bill is
            // skipped, and its rows get no new entry.
            DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(iterator.next(), this.stockEntity);
            if (stockDym == null) {
                continue;
            }
            Long orderEntryIdInStockEntry = 0L;
            DynamicObject orderEntryDynInStockEntry = stockDym.getDynamicObject("orderentryid");
            if(null != orderEntryDynInStockEntry){
                orderEntryIdInStockEntry = orderEntryDynInStockEntry.getLong("id");
            }
            DynamicObject transactionType = stockDym.getDynamicObject("transactiontypeid");
            // For operation-based transaction types, the first plan whose order entry equals the
            // stock bill's order entry fills the operation fields. Otherwise techBill stays null
            // and the entry keeps the values copied from the bill row.
            boolean isprocedure = transactionType.getBoolean("isprocedure");
            DynamicObject techBill = null;
            // 工序生产时匹配对应的工序计划
            if(isprocedure && null != techList){
                for (DynamicObject tempTech : techList) {
                    Long orderEntryIdInTempTech = 0L;
                    DynamicObject orderEntryDynInTempTech = tempTech.getDynamicObject("mftentryseq");
                    if(null != orderEntryDynInTempTech){
                        orderEntryIdInTempTech = orderEntryDynInTempTech.getLong("id");
                    }
                    if(orderEntryIdInStockEntry.equals(orderEntryIdInTempTech)){
                        techBill = tempTech;
                        break;
                    }
                }
            }
            DynamicObjectCollection stockentrys = stockDym.getDynamicObjectCollection(this.stockEntryEntity);
            // The order entry loaded by queryOrderEntryMap supplies the denominator and the
            // fallback demand date for every new entry of this stock bill.
            DynamicObject orderEntryDyn = orderEntryMap.get(stockDym.getDynamicObject("orderentryid").getLong("id"));
            // 以生产物料清单单据头为单位进行处理
            int index = stockentrys.size();
            DynamicObjectType dynamicObjectType = stockentrys.getDynamicObjectType();
            for (DynamicObject outBill : outBills) {
                if(null != outBill) {
                    DynamicObjectCollection outBillEntrys = outBill.getDynamicObjectCollection(this.outEntryEntity);
                    for (DynamicObject feedBillColRow : outBillEntrys) {
                        Long outEntryId = feedBillColRow.getLong("id");
                        if (outEntryIdSet.contains(outEntryId)) {
                            long stockidInFeedEntry = feedBillColRow.getLong("mainbillid");
                            // A row is attached only to the stock bill it names, so a bill
                            // carrying rows for two stock bills is split between them across
                            // iterations.
                            if (stockDym.getLong("id") == stockidInFeedEntry) {
                                index++;
                                // Creating the entry from the collection's own type gives it every
                                // stockentry property that insertEntryData and updateMftStockEntry
                                // set.
                                DynamicObject newStockEntry = (DynamicObject)dynamicObjectType.createInstance();
                                newStockEntry.set("seq", index);
                                newStockEntry.set("id", genstockEntryIds[newEntryIdIndex]);
                                insertEntryData(newStockEntry, feedBillColRow, outBill,
                                        orderEntryDyn, transactionType);
                                if(null != techBill){
                                    updateMftStockEntry(newStockEntry,techBill);
                                }
                                stockentrys.add(newStockEntry);
                                // 在生产领料单、补料单分录中新增明文字段。
                                feedBillColRow.set("mainbillentryseq", newStockEntry.get("seq"));
                                // 新增的生产物料清单分录
                                feedBillColRow.set("mainbillentryid", newStockEntry.getLong("id"));
                                // 工序计划变更
                                feedBillColRow.set("workprocedureid", newStockEntry.get("workprocedureid"));
                                feedBillColRow.set("operationdesc", newStockEntry.get("operationdesc"));
                                if(newStockEntry.containsProperty("oprworkcenter")){
                                    setValue(feedBillColRow,"oprworkcenter", newStockEntry.get("oprworkcenter"));
                                }
                                if(newStockEntry.containsProperty("workstation")){
                                    setValue(feedBillColRow,"workstation", newStockEntry.get("workstation"));
                                }
                                if(newStockEntry.containsProperty("processseq")){
                                    setValue(feedBillColRow,"processseq", newStockEntry.get("processseq"));
                                }
                                // The operation number is copied back after updateMftStockEntry
                                // may have replaced it from the plan, so bill row and stock entry
                                // end with the same value.
                                feedBillColRow.set(this.outEntryOprnoEntity, newStockEntry.get("oprno"));
                                feedBillColRow.set("updatestockresult", "B");
                                String reqApplyEntityStr = feedBillColRow.getString("srcbillentity");
                                // 这里判断 如果是MDC申请那么 不去动源单据
                                if (!this.reqApplyEntity.equals(reqApplyEntityStr)) {
                                    feedBillColRow.set("srcbillentryid", newStockEntry.get("id"));
                                    feedBillColRow.set("srcbillid", stockDym.get("id"));
                                }
                                xStockLogList.add(insertXmftOrderLog(newStockEntry, feedBillColRow, stockDym, outBill));
                                // Each map describes one row link from the new stock entry
                                // (source) to the bill row (target), applied later through
                                // BotpRowLinkUtils.
                                Map<String, Object> linkMap = new HashMap<>(16);
                                // 源单：生产物料清单
                                linkMap.put("sbillid", stockDym.get("id"));
                                linkMap.put("sbillentryid", newStockEntry.get("id"));
                                // 目标单：领料单据
                                linkMap.put("tbillid", null==outBill?0L:outBill.get("id"));
                                linkMap.put("tbillentryid", feedBillColRow.get("id"));
                                linkMap.put("tseq", feedBillColRow.get("seq"));
                                linkList.add(linkMap);
                                // The id cursor advances only when an entry is actually created,
                                // so ids match entries one to one.
                                newEntryIdIndex++;
                            }
                        }
                    }
                }
            }
            stockList.add(stockDym);
        }
        OperationResult saveOperate = SaveServiceHelper.saveOperate(this.stockEntity, stockList.toArray(new DynamicObject[0]), OperateOption.create());
        if (!saveOperate.isSuccess()) {
            throw new KDBizException(OrderMergeHelper.getOperationResultErrorInfos(saveOperate));
        } else {
            // Logs, bills and links are written only when at least one entry was created. Each
            // created entry adds one log, so an empty log list means nothing was attached.
            if (CollectionUtils.isNotEmpty(xStockLogList)) {
                SaveServiceHelper.save(xStockLogList.toArray(new DynamicObject[xStockLogList.size()]));
                // The bills are saved here so that the stock references and updatestockresult set
                // on their rows are kept.
                SaveServiceHelper.save(outBills.toArray(new DynamicObject[outBills.size()]));
                // 成功处理完投料单分录后，再建立投料单分录与生产物料清单分录的连接，单据关联关系维护
                if(CollectionUtils.isNotEmpty(linkList)){
                    // Links are written after the saves, once both the new stock entries and the
                    // updated bill rows have been saved.
                    BotpRowLinkUtils.batchFixRowLinkDB(this.outEntity,this.outEntryEntity,this.stockEntity,this.stockEntryEntity,linkList);
                }
            }
        }
    }

    /**
     * 通过生产物料清单，保存变更日志。
     *
     * @param stockentry 生产物料清单分录DyamicObject。
     * @param row        生产领料单、生产退料单、补料单分录DyamicObject。
     * @param stockDym   生产物料清单DyamicObject。
     * @param feedBill   生产领料单、生产退料单、补料单DyamicObject。
     * @return xmftstocklog 变更日志。
     */
    private DynamicObject insertXmftOrderLog(DynamicObject stockentry, DynamicObject row, DynamicObject stockDym, DynamicObject feedBill) {
        // Creates an empty log of the current log entity and has dealXMftOrderChangeLog fill its
        // header and one entry. The caller collects the result and saves it.
        DynamicObject xmftstocklog = BusinessDataServiceHelper.newDynamicObject(this.xstocklogEntity);
        xmftstocklog = dealXMftOrderChangeLog(xmftstocklog, stockentry, stockDym, row, feedBill);
        return xmftstocklog;
    }

    /**
     * 填充新增分录的变更日志单据头及分录。
     */
    private DynamicObject dealXMftOrderChangeLog(DynamicObject xmftstocklog, DynamicObject stockentry, DynamicObject stockDym, DynamicObject row, DynamicObject feedBill) {
        // Header fields come from the bill row, which writeBackMftStock has already pointed at the
        // new stock entry, so mainbillentryid here is the new entry's id. org is set before the
        // number is generated because getAutoNumber receives this log object along with the org
        // id.
        xmftstocklog.set("stockchangeid", feedBill.getPkValue());
        xmftstocklog.set("stockchangeentryid", row.getPkValue());
        xmftstocklog.set("org",stockDym.get("org"));
        String number = MPDMMftGenStocksUtils.getAutoNumber(xmftstocklog,xmftstocklog.getDynamicObject("org").getPkValue().toString(),this.xstocklogEntity);
        // When no number is generated, the change number falls back to mo_ plus the bill row id,
        // for example mo_123 for row 123.
        if (number == null) {
            number = "mo_" + row.getPkValue();
        }
        xmftstocklog.set("changeno",number);
        xmftstocklog.set("billstatus", "C");
        xmftstocklog.set("creator", feedBill.get("auditor"));
        xmftstocklog.set("reason", xStocklogReasonEntity);
        // The log's creation time comes from the bill's bookdate, and its creator is the bill's
        // auditor.
        xmftstocklog.set("createtime", feedBill.get("bookdate"));
        xmftstocklog.set("entryidf", row.getLong("mainbillentryid"));
        xmftstocklog.set("stockno", row.getString("mainbillnumber"));
        xmftstocklog.set("stockentryid", row.getLong("mainbillentryid"));
        xmftstocklog.set("stockid", row.getLong("mainbillid"));
        xmftstocklog.set("stockchangeentryseq", row.getLong("mainbillid"));
        DynamicObjectCollection entryentity = xmftstocklog.getDynamicObjectCollection(this.xstocklogEntryEntity);
        DynamicObject addNew = entryentity.addNew();
        // Exactly one entry is added, describing the whole new stock entry with change type A.
        createStockChangeLogEntry(addNew, stockentry);
        return xmftstocklog;
    }

    /**
     * Fills one log entry with change type A, rendering each stock entry value as text through
     * addNewEntryValue. Quantities are rounded to the unit's precision, or to 4 when the entry has
     * no unit. Issue mode goes through the same conversion as the other fields, so A, B or C shows
     * as its label.
     */
    private void createStockChangeLogEntry(DynamicObject addNew, DynamicObject stockentry) {
        DynamicObject materialUnitid = stockentry.getDynamicObject("materialunitid");
        int precision = materialUnitid == null? 4 : materialUnitid.getInt("precision");
        addNew.set("entrychangetype","A");
        addNew.set("materialid",stockentry.get("materialid"));
        addNew.set("qtytype",stockentry.get("qtytype"));
        addNew.set("useratio",stockentry.get("useratio"));
        addNew.set("qtynumerator",addNewEntryValue(stockentry.get("qtynumerator"),"qtynumerator",precision));
        addNew.set("qtydenominator",addNewEntryValue(stockentry.get("qtydenominator"),"qtydenominator",precision));
        addNew.set("wastagerateformula",addNewEntryValue(stockentry.get("wastagerateformula"),"wastagerateformula",precision));
        addNew.set("fixscrap",addNewEntryValue(stockentry.get("fixscrap"),"fixscrap",precision));
        addNew.set("scraprate",addNewEntryValue(stockentry.get("scraprate"),"scraprate",precision));
        addNew.set("standqty",addNewEntryValue(stockentry.get("standqty"),"standqty",precision));
        addNew.set("demandqty",addNewEntryValue(stockentry.get("demandqty"),"demandqty",precision));
        addNew.set("unissueqty",addNewEntryValue(stockentry.get("unissueqty"),"unissueqty",precision));
        addNew.set("useqty",addNewEntryValue(stockentry.get("useqty"),"useqty",precision));
        addNew.set("wipqty",addNewEntryValue(stockentry.get("wipqty"),"wipqty",precision));
        addNew.set("supplymode",addNewEntryValue(stockentry.get("supplymode"),"supplymode",precision));
        addNew.set("supplierid",addNewEntryValue(stockentry.get("supplierid"),"supplierid",precision));
        addNew.set("supplyorgid",addNewEntryValue(stockentry.get("supplyorgid"),"supplyorgid",precision));
        addNew.set("warehouseid",addNewEntryValue(stockentry.get("warehouseid"),"warehouseid",precision));
        addNew.set("location",addNewEntryValue(stockentry.get("location"),"location",precision));
        addNew.set("outorgunitid",addNewEntryValue(stockentry.get("outorgunitid"),"outorgunitid",precision));
        addNew.set("outwarehouseid",addNewEntryValue(stockentry.get("outwarehouseid"),"outwarehouseid",precision));
        addNew.set("outwarehouseid",addNewEntryValue(stockentry.get("outwarehouseid"),"outwarehouseid",precision));
        addNew.set("outlocation",addNewEntryValue(stockentry.get("outlocation"),"outlocation",precision));
        addNew.set("issuemode",addNewEntryValue(stockentry.get("issuemode"),"issuemode",precision));
        addNew.set("isbackflush",addNewEntryValue(stockentry.get("isbackflush"),"isbackflush",precision));
        addNew.set("isbulkmaterial",addNewEntryValue(stockentry.get("isbulkmaterial"),"isbulkmaterial",precision));
        addNew.set("iskeypart",addNewEntryValue(stockentry.get("iskeypart"),"iskeypart",precision));
        addNew.set("overissuecontrl",addNewEntryValue(stockentry.get("overissuecontrl"),"overissuecontrl",precision));
        addNew.set("issinhighlimit",addNewEntryValue(stockentry.get("issinhighlimit"),"issinhighlimit",precision));
        addNew.set("extraratioqty",addNewEntryValue(stockentry.get("extraratioqty"),"extraratioqty",precision));
        addNew.set("issinlowlimit",addNewEntryValue(stockentry.get("issinlowlimit"),"issinlowlimit",precision));
        addNew.set("lackraitioqty",addNewEntryValue(stockentry.get("lackraitioqty"),"lackraitioqty",precision));
        addNew.set("demanddate",addNewEntryValue(stockentry.get("demanddate"),"demanddate",precision));
        if(stockentry.containsProperty("processseq")){
            setValue(addNew, "processseq", addNewEntryValue(stockentry.get("processseq"),"processseq",precision));
        }
        addNew.set("oprno",addNewEntryValue(stockentry.get("oprno"),"oprno",precision));

    }

    /**
     * 将变更值转换为变更日志中显示的文本。
     *
     * @param newValueObj  变更值
     * @param colName      变更字段Key
     * @param precision    数量字段精度
     *
     * @return newValueString 变更后值
     */
    public static String addNewEntryValue(Object newValueObj, String colName, int precision) {
        String newValueString = "";
        if (null != newValueObj) {
            if (newValueObj instanceof DynamicObject) {
                if ("materialid".equals(colName)) {
                    // For materialid the name comes from the material's master record, not from
                    // the referenced object itself.
                    newValueString = ((DynamicObject) newValueObj).getString("masterid.name");
                } else if (newValueObj.toString().contains(",name,")) {
                    // 含名称属性时取名称
                    newValueString = ((DynamicObject) newValueObj).getString("name");
                } else {
                    newValueString = ((DynamicObject) newValueObj).getPkValue().toString();
                }
            } else if (newValueObj instanceof Boolean) {
                newValueString = replaceBooleanField(newValueObj);
            } else if (newValueObj instanceof Date) {
                // Dates are shown to the minute, and seconds are dropped.
                newValueString = new SimpleDateFormat("yyyy/MM/dd HH:mm").format((Date)newValueObj);
            } else if (StringUtils.equals("supplymode", colName)) {
                // Code lists are matched by column name, so the same letter maps to different
                // labels depending on the field.
                newValueString = replaceSupplyMode(newValueObj);
            } else if (StringUtils.equals("wastagerateformula", colName)) {
                // 1、标准用量/（1-损耗率%）；【A】
                // 2、标准用量*（1+损耗率%）；【B】
                newValueString = replaceWastagerateFormula(newValueObj);
            } else if (StringUtils.equals("overissuecontrl", colName)) {
                newValueString = replaceOverissueContrl(newValueObj);
            } else if (StringUtils.equals("issuemode", colName)) {
                // A 生产领料,B 直送, C 不领料
                newValueString = replaceIssuemode(newValueObj);
            } else if (StringUtils.equals("isbackflush", colName)) {
                // 不倒冲,  始终倒冲,  工作中心决定是否倒冲。
                newValueString = replaceIsbackflush(newValueObj);
            } else if(StringUtils.equals("scraprate",colName)){
                // scraprate is cast to BigDecimal and stripped of trailing zeros, so 5.0000
                // becomes 5 and 2.50 becomes 2.5.
                BigDecimal scraprateBigDecimal  = (BigDecimal) newValueObj;
                newValueString = scraprateBigDecimal.stripTrailingZeros().toPlainString();
            } else if (newValueObj instanceof BigDecimal){
                // 数量需要用数量精度
                int scale = ((BigDecimal) newValueObj).scale();
                // The scale is lowered to the precision but never raised, using rounding mode 4
                // (half up). For example, 2.345678 with precision 4 gives 2.3457, while 1.50 keeps
                // scale 2 and prints 1.50.
                int scalePrecision = scale > precision?precision:scale;
                BigDecimal newValueBigDecimal = ((BigDecimal) newValueObj).setScale(scalePrecision,4);
                newValueString = newValueBigDecimal.toEngineeringString();
            } else {
                // Any other value, such as a plain string or number, is shown through its string
                // form.
                newValueString = newValueObj.toString();
            }

        }
        // Empty text is replaced so that the log never shows a blank cell.
        if (newValueString.isEmpty()) {
            newValueString = ResManager.loadKDString("无", "OutUpdateStockService_6","bd-mpdm-business",new Object[0]);
        }
        return newValueString;
    }

    /**
     * 不倒冲,  始终倒冲,  工作中心决定是否倒冲。
     *
     * @param newValueObj 是否倒冲
     * @return {@link String}
     */
    public static String replaceIsbackflush(Object newValueObj) {
        // 不倒冲,  始终倒冲,  工作中心决定是否倒冲。
        return newValueObj.toString().replace("A", ResManager.loadKDString("不倒冲", "OutUpdateStockService_7","bd-mpdm-business",new Object[0])).replace("B", ResManager.loadKDString("始终倒冲", "OutUpdateStockService_8","bd-mpdm-business",new Object[0])).replace("C", ResManager.loadKDString("工作中心决定是否倒冲。", "OutUpdateStockService_9","bd-mpdm-business",new Object[0]));
    }

    /**
     * A 生产领料,B 直送, C 不领料
     *
     * @param newValueObj 领料方式
     * @return {@link String}
     */
    public static String replaceIssuemode(Object newValueObj) {
        // A 生产领料,B 直送, C 不领料
        return newValueObj.toString()
                .replace("A", ResManager.loadKDString("生产领料", "OutUpdateStockService_3","bd-mpdm-business",new Object[0]))
                .replace("B", ResManager.loadKDString("直送", "OutUpdateStockService_4","bd-mpdm-business",new Object[0]))
                .replace("C", ResManager.loadKDString("不领料", "OutUpdateStockService_5","bd-mpdm-business",new Object[0]));
    }

    /**
     * 超发控制
     *
     * @param newValueObj 超发控制
     * @return {@link String}
     */
    public static String replaceOverissueContrl(Object newValueObj) {
        // 超发控制 A 可超发,B 不可超发
        return newValueObj.toString()
                .replace("A", ResManager.loadKDString("可超发", "OutUpdateStockService_10","bd-mpdm-business",new Object[0]))
                .replace("B", ResManager.loadKDString("不可超发", "OutUpdateStockService_11","bd-mpdm-business",new Object[0]));
    }

    /**
     * 替换损耗率公式
     *
     * @param newValueObj 损耗公式
     * @return {@link String}
     */
    public static String replaceWastagerateFormula(Object newValueObj) {
        // 1、标准用量/（1-损耗率%）【A】 2、标准用量*（1+损耗率%）【B】
        return newValueObj.toString()
                .replace("A", ResManager.loadKDString("标准用量/（1-损耗率%）。", "OutUpdateStockService_12","bd-mpdm-business",new Object[0]))
                .replace("B", ResManager.loadKDString("标准用量*（1+损耗率%）。", "OutUpdateStockService_13","bd-mpdm-business",new Object[0]));
    }

    /**
     * 替换boolean数据类型值
     * @param newValueObj boolean变更后值
     * @return 变更后值
     */
    public static String replaceBooleanField(Object newValueObj) {
        // Replaces the text false and true within the string form with the localised no and yes
        // words. A Boolean's string form is exactly one of those two.
        return newValueObj.toString().replace("false", ResManager.loadKDString("否","OutUpdateStockService_14","bd-mpdm-business",new Object[0])).replace("true", ResManager.loadKDString("是", "OutUpdateStockService_15","bd-mpdm-business",new Object[0]));
    }

    /**
     * 替换组织类型值
     * @param newValueObj 组织类型值
     * @return 变更后组织类型值
     */
    public static String replaceSupplyMode(Object newValueObj) {
        // Replaces each entity key within the string form with its localised label, so bd_supplier
        // shows as the supplier text. Other values pass through unchanged.
        return newValueObj.toString().replace("bd_customer", ResManager.loadKDString("客户", "OutUpdateStockService_16","bd-mpdm-business",new Object[0])).replace("bos_org", ResManager.loadKDString("业务单元", "OutUpdateStockService_17","bd-mpdm-business",new Object[0])).replace("bd_supplier", ResManager.loadKDString("供应商", "OutUpdateStockService_18","bd-mpdm-business",new Object[0]));
    }

    /**
     * 通过各个单据信息，保存生产物料清单DynamicObject分录数据。
     * 如果单据为退料单时，生产物料清单领料数量为0，且退料数量为退料单分录的基本数量。
     *
     * @param stockEntry      生产物料清单DynamicObject分录数据
     * @param addStockEntry   生产领料、生产退料、委外领料、委外退料分录DynamicObject数据
     * @param addBillHead     生产领料、生产退料、委外领料、委外退料单据DynamicObject数据
     * @param orderEntryDyn   生产订单DynamicObject数据
     * @param transactionType 业务类型DynamicObject数据
     */
    private void insertEntryData(DynamicObject stockEntry, DynamicObject addStockEntry, DynamicObject addBillHead,
                                 DynamicObject orderEntryDyn, DynamicObject transactionType) {
        // Fills a newly created stock entry from one bill row, its bill, the order entry and the
        // transaction type. The numerator is the row's absolute base quantity and the denominator
        // is the order entry's base quantity, with usage type A, usage ratio 100 and wastage
        // formula A. Return bills record the quantity as rejected, with issue mode C and negatives
        // allowed. Other bills record it as fed, with issue mode A. Derived quantities are
        // computed last.
        String billName = addBillHead.getDataEntityType().getName();
        boolean isconsiderloss = transactionType.getBoolean("isconsiderloss");
        Long masterid = 0L;
        DynamicObject materialInv = addStockEntry.getDynamicObject("material");
        DynamicObject mftmaterial = null;
        // Looks up the manufacturing material by the material's master id within the bill's
        // business org, requiring it to be enabled and in status C. Without a material or master,
        // materielmasterid stays 0 and materialid is set to null.
        if(null != materialInv && null != materialInv.getDynamicObject("masterid")){
            masterid = addStockEntry.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
            DynamicObject bizorg = addBillHead.getDynamicObject("bizorg");
            QFilter mftmaterialFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", Long.parseLong(bizorg.getPkValue().toString()));
            mftmaterialFilter.and(new QFilter("masterid", "=", masterid));
            mftmaterialFilter.and(new QFilter("enable", "=", "1"));
            mftmaterialFilter.and(new QFilter("status", "=", "C"));
            mftmaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_materialmftinfo", new QFilter[]{mftmaterialFilter});
        }
        stockEntry.set("materielmasterid", masterid);
        stockEntry.set("materialid", mftmaterial);
        stockEntry.set("entryconfiguredcode", addStockEntry.getDynamicObject("configuredcode"));
        stockEntry.set("batchno", addStockEntry.getString("lotnumber"));
        stockEntry.set("lot", addStockEntry.get("lot"));
        String qtytype = "A";
        stockEntry.set("qtytype", qtytype);
        BigDecimal useratio = new BigDecimal(100);
        stockEntry.set("useratio", useratio);
        //分子给个正数基本数量，分母是主产品基本数量，具体与组件类型（标准，替代）有关系，其系数是分子/分母。
        BigDecimal qtynumerator = addStockEntry.getBigDecimal("baseqty").abs();
        stockEntry.set("qtynumerator", qtynumerator);
        BigDecimal orderQty = orderEntryDyn.getBigDecimal("baseqty");
        BigDecimal qtydenominator = orderQty;
        stockEntry.set("qtydenominator", orderQty);
        String wastagerateformula = "A";
        stockEntry.set("wastagerateformula", wastagerateformula);
        DynamicObject unit = addStockEntry.getDynamicObject("baseunit");
        // The unit's precision is used only for the demand quantity below. The unit itself is
        // stored on the entry as materialunitid.
        int precision = MPDMMftGenStocksUtils.getPrecision(unit);
        stockEntry.set("materialunitid", unit);
        stockEntry.set("allotqty", BigDecimal.ZERO);
        // Return bill types are identified from the bill object's own entity name, not from the
        // outEntity field.
        if (!StringUtils.equals("im_mdc_mftreturnorder", billName)
                && !StringUtils.equals("im_mdc_omreturnbill", billName)) {
            stockEntry.set("rejectedqty", BigDecimal.ZERO);
            stockEntry.set("feedingqty", qtynumerator);
            stockEntry.set("iscannegative", "0");
            stockEntry.set("issuemode", "A");
        } else {
            stockEntry.set("rejectedqty", qtynumerator);
            stockEntry.set("feedingqty", BigDecimal.ZERO);
            stockEntry.set("iscannegative", "1");
            stockEntry.set("issuemode", "C");
        }
        stockEntry.set("childauxpropertyid", addStockEntry.getDynamicObject("auxpty"));

        stockEntry.set("supplymode", addStockEntry.getString("outownertype"));
        stockEntry.set("supplierid", addStockEntry.getDynamicObject("outowner"));
        stockEntry.set("supplyorgid", addBillHead.getDynamicObject("org"));
        stockEntry.set("warehouseid", addStockEntry.getDynamicObject("warehouse"));
        stockEntry.set("location", addStockEntry.getDynamicObject("location"));
        stockEntry.set("ecostcenter", addStockEntry.get("ecostcenter"));

        // These flags and codes are fixed for every entry created here, whatever the material's
        // own settings are.
        stockEntry.set("isstockallot", "0");
        stockEntry.set("isbulkmaterial", "0");
        // 不倒冲
        stockEntry.set("isbackflush", "A");
        // 非关键组件
        stockEntry.set("iskeypart", "0");
        // 不可超发
        stockEntry.set("overissuecontrl", "B");
        stockEntry.set("leadtime", BigDecimal.ZERO);
        // 需求日期取单据需求时间，为空时取订单计划开工时间。
        Date demanddate = addBillHead.getDate("needtime");
        if(null == demanddate){
            demanddate = orderEntryDyn.getDate("planbegintime");
        }
        stockEntry.set("demanddate", demanddate);
        stockEntry.set("ismainreplace", "0");
        // The operation number is read through the bill's own field name, so outsourcing bills
        // supply operationno.
        String oprno = addStockEntry.getString(this.outEntryOprnoEntity);
        stockEntry.set("oprno", oprno);
        if (addStockEntry.containsProperty("processseq")) {
            String processseq = addStockEntry.getString("processseq");
            setValue(stockEntry, "processseq", processseq);
        }
        // 返工
        stockEntry.set("rework", addStockEntry.get("isrework"));
        // 物料清单来源
        if (StringUtils.equals("im_mdc_mftreturnorder", billName) || StringUtils.equals("im_mdc_omreturnbill", billName)) {
            stockEntry.set("sourcetype", "E");
        } else {
            stockEntry.set("sourcetype", "D");
        }
        // oprworkcenter is copied only when the bill row has the property, and setValue further
        // requires the stock entry to have it.
        if(addStockEntry.containsProperty("oprworkcenter")){
            setValue(stockEntry, "oprworkcenter", addStockEntry.get("oprworkcenter"));
        }
        // The usage ratio of 100 becomes 1.0000 before calculateStandQty, which receives the order
        // quantity as the quantity and also as the denominator.
        BigDecimal standqty = MPDMMftGenStocksUtils.calculateStandQty(unit, qtytype, useratio.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP), orderQty, qtynumerator, qtydenominator);
        // 标准用量
        stockEntry.set("standqty", standqty);
        // scraprate, fixscrap and the issue limits are not set in this method, so the values on
        // the new entry at this point are used.
        BigDecimal scraprate = stockEntry.getBigDecimal("scraprate");
        BigDecimal fixscrap = stockEntry.getBigDecimal("fixscrap");
        BigDecimal demandqty = MPDMMftGenStocksUtils.calculateDemadQty(precision, isconsiderloss, standqty, scraprate, fixscrap, wastagerateformula);
        stockEntry.set("demandqty", demandqty);
        // The upper and lower issue bounds scale the demand by the limit percentages. Demand 10
        // with both limits at 5 gives 10 × 1.0500 = 10.5 and 10 × 0.9500 = 9.5.
        stockEntry.set("extraratioqty", stockEntry.getBigDecimal("demandqty").multiply(
                BigDecimal.ONE.add(stockEntry.getBigDecimal("issinhighlimit").divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP))));
        stockEntry.set("lackraitioqty", stockEntry.getBigDecimal("demandqty").multiply(
                BigDecimal.ONE.subtract(stockEntry.getBigDecimal("issinlowlimit").divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_UP))));
        // 实发数量
        stockEntry.set("actissueqty", MPDMMftGenStocksUtils.aculActissueQty(stockEntry));
        // 可发货量
        stockEntry.set("cansendqty", MPDMMftGenStocksUtils.aculCanSendQty(stockEntry));
        // 未发量
        stockEntry.set("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry));
        // Each helper receives the whole entry after the quantities above are set. The order runs
        // issued, can-send, unissued, used, then work-in-progress quantity, and the used quantity
        // also gets the order id, transaction type and order entity.
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntryDyn.getPkValue(), transactionType, this.orderEntity));
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
    }

    /**
     * 根据入参生产领料单生产退料单分录，补料单分录，生产订单单据数据，进行生产补料单或生产退料单能否回写到生产物料清单的批量查询。
     * 通过字典{@param  feedEntryAndBillMap}将生产补料单或生产退料单bill变更为分录Id为key的单据数据，
     * 通过字典{@param orderIdAndTransIsUpdateStockMap}将订单Id为key，是否允许补料/退料至物料清单作为value，
     * 进行下一步带回过程校验。
     * @param outBills                         领料单、补料单、退料（委外退料）单据
     * @param feedEntryAndBillMap              生产补料单或生产退料单bill变更为分录Id为key。
     * @param orderIdAndTransIsUpdateStockMap  生产领料单、生产退料单订单Id为key。
     */
    private void packageWriteBackCondition(List<DynamicObject> outBills, Map<Long, DynamicObject> feedEntryAndBillMap, Map<Long, Boolean> orderIdAndTransIsUpdateStockMap) {
        // Indexes every bill entry id to its bill in feedEntryAndBillMap and collects the entries'
        // order ids. It then reads, for each order, its transaction type's isoffrequpdatestock
        // flag into orderIdAndTransIsUpdateStockMap. Orders missing from the query get no key,
        // which packageWriteBackList treats as false. Both maps belong to the caller and are
        // filled in place.
        Set<Long> orderIds = new HashSet<>(16);
        // 通过分录行id，将bill存储缓存map。
        if (CollectionUtils.isNotEmpty(outBills)) {
            for (DynamicObject outBill : outBills) {
                DynamicObjectCollection entryCol = outBill.getDynamicObjectCollection(this.outEntryEntity);
                for (DynamicObject eColRow : entryCol) {
                    if (null != entryCol && null != feedEntryAndBillMap) {
                        feedEntryAndBillMap.put(eColRow.getLong("id"), outBill);
                    }
                    orderIds.add(eColRow.getLong("manubillid"));
                }
            }
        }
        // 通过订单Id，将订单“退料回写至物料清单”的显示状态缓存map中。
        if (CollectionUtils.isNotEmpty(orderIds)) {
            QFilter qFilter = new QFilter("id", "in", orderIds);
            String selectFields = "id,transactiontype.isoffrequpdatestock";
            // The DataSet query returns just the two fields. It is closed in finally so the cursor
            // is released even when reading a row fails.
            DataSet dataSet = QueryServiceHelper.queryDataSet("queryOrderIdAndTransIsUpdateStockMap", this.orderEntity, selectFields, new QFilter[]{qFilter}, "");
            try {

                while (dataSet.hasNext()) {
                    Row mftRow = dataSet.next();
                    orderIdAndTransIsUpdateStockMap.put(mftRow.getLong("id"), mftRow.getBoolean("transactiontype.isoffrequpdatestock"));
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
        }
    }

    /**
     * 遍历{@param outBills} 生产领料单或者生产退料单的分录，主要过滤生产物料清单分录Id为0、新增分录行、
     * 是否允许补料/退料至物料清单、回写成功/失败件过滤等业务条件。
     *
     * @param outBills                         领料单、补料单、退料（委外退料）单据
     * @param orderIdAndTransIsUpdateStockMap  生产领料单、生产退料单订单Id为key，
     * @return writeBackList 生产领料、生产退料、委外领料、委外退料分录DynamicObject数据
     */
    private List<DynamicObject> packageWriteBackList(List<DynamicObject> outBills, Map<Long, Boolean> orderIdAndTransIsUpdateStockMap) {
        // Selects the bill rows that become new stock entries. A row qualifies only when its bill
        // is not virtual, it has no stock entry yet (mainbillentryid 0), it is marked isadd, its
        // order's transaction type allows write-back, and its updatestockresult is not B. A
        // resubmitted row that already has a mainbillentryid and B is skipped, so a second submit
        // does not add duplicate entries.
        List<DynamicObject> writeBackList = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(outBills) && null != orderIdAndTransIsUpdateStockMap) {

            for (DynamicObject outBill : outBills) {
                boolean isvirtualbill = outBill.getBoolean("isvirtualbill");
                // 虚拟单据跳过
                if(isvirtualbill){
                    continue;
                }
                DynamicObjectCollection entryCol = outBill.getDynamicObjectCollection(this.outEntryEntity);
                for (DynamicObject eColRow : entryCol) {
                    boolean isUpdateStock = false;
                    Boolean isadd = eColRow.getBoolean("isadd");
                    long manubillid = eColRow.getLong("manubillid");
                    String updatestockresult = eColRow.getString("updatestockresult");
                    if(null != orderIdAndTransIsUpdateStockMap){
                        // An order with no flag in the map counts as not allowing write-back.
                        isUpdateStock = null==orderIdAndTransIsUpdateStockMap.get(manubillid)?false:orderIdAndTransIsUpdateStockMap.get(manubillid);
                    }

                        // 这里需要判断分录里的生产物料清单ID，如果生产物料清单ID不为空，则不进行回写物料清单。 存在两种情况 1:修改 2:第二次提交
                        long stockentryid = eColRow.getLong("mainbillentryid");
                        // 判断分录
                        if (stockentryid == 0 && isadd && isUpdateStock && !"B".equals(updatestockresult)) {
                            writeBackList.add(eColRow);
                        }
                    }
                }
        }
        return writeBackList;
    }

    /**
     * 依据工序计划，更新生产物料清单分录中的工序信息。
     *
     * @param stockBillEntry 生产物料清单分录数据
     * @param load           工序计划数据
     */
    private void updateMftStockEntry(DynamicObject stockBillEntry,
                                     DynamicObject load){

        // Copies operation data from the plan's operation rows into the stock entry. A row matches
        // when its oprno equals the entry's oprno and, except for prop_manftech plans, its
        // oprparent as an integer equals the entry's processseq; a blank or non-numeric processseq
        // counts as 0. The loop does not stop at a match, so a later matching row overwrites an
        // earlier one.
        DynamicObjectCollection workPlanEntrys = load.getDynamicObjectCollection("oprentryentity");
        for (DynamicObject workPlanEntry : workPlanEntrys) {
            int seqInt = 0;
            if(stockBillEntry.containsProperty("processseq")) {
                String seqStr = stockBillEntry.getString("processseq");
                seqInt = NumberUtils.toInt(seqStr);
            }
            // 跳过对比序号
            boolean isProcessSeq = false;
            String name = load.getDataEntityType().getName();
            if ("prop_manftech".equals(name)){
                isProcessSeq = true;
            }else{
                // Integer.parseInt throws NumberFormatException when oprparent is blank or
                // non-numeric. For processseq 1 and oprno 0020, only rows with oprparent 1 and
                // oprno 0020 match.
                isProcessSeq = Integer.parseInt(workPlanEntry.getString("oprparent")) == seqInt;
            }
                if (isProcessSeq && StringUtils.equals(workPlanEntry.getString("oprno"), stockBillEntry.getString("oprno"))) {
                    stockBillEntry.set("oprno", workPlanEntry.get("oprno"));
                    if(workPlanEntry.containsProperty("oprparent")){
                        setValue(stockBillEntry, "processseq", workPlanEntry.get("oprparent"));
                    }
                    if(workPlanEntry.containsProperty("oprworkcenter")){
                        setValue(stockBillEntry, "oprworkcenter", workPlanEntry.get("oprworkcenter"));
                    }
                    if(workPlanEntry.containsProperty("machiningtype")){
                        setValue(stockBillEntry, "machiningtype", workPlanEntry.get("machiningtype"));
                    }
                    // Supplier, operation and description are set directly, so the stock entry
                    // must have these properties.
                    stockBillEntry.set("outsupplier", workPlanEntry.get("supplier"));
                    stockBillEntry.set("workprocedureid", workPlanEntry.get("oproperation"));
                    if(workPlanEntry.containsProperty("workstation")){
                        setValue(stockBillEntry, "workstation", workPlanEntry.get("workstation"));
                    }
                    stockBillEntry.set("operationdesc", workPlanEntry.get("oprdescription"));
                }
        }
    }

    /**
     * 领料单、补料单、退料、委外退料单据反审核，根据每一个分录Id，清空其需要删除的生产物料清单引用信息。
     *
     * @param deleteEntrys 领料单、补料单、退料、委外退料单据中，应清空其引用为生产物料清单的分录。
     * @param reqOutBills  领料单、补料单、退料、委外退料单据。
     */
    private void clearStockEntryInfo(Set<DynamicObject> deleteEntrys, List<DynamicObject> reqOutBills) {
        // Undoes the bill-side effects of a write-back for each entry in deleteEntrys that is
        // marked isadd. It clears the stock entry reference, resets updatestockresult to A so the
        // row can be written back again, drops the source id unless the row comes from a request
        // bill, and removes the row's link rows that point at the stock entry table. The bills are
        // then saved, and link rows and header tracker records for each bill and stock bill pair
        // are deleted directly in the database.
        if (CollectionUtils.isNotEmpty(deleteEntrys) && null != reqOutBills) {
            // The target type is read from the first bill, so all bills in the list must share one
            // entity type. deleteEntrys is built from these bills, so a non-empty set means the
            // list is not empty.
            String tBillType = reqOutBills.get(0).getDynamicObjectType().getName();
            Long tTableId = ConvertMetaServiceHelper.loadTableDefine(tBillType, this.outEntryEntity).getTableId();
            Long sTableId = ConvertMetaServiceHelper.loadTableDefine(this.stockEntity, this.stockEntryEntity).getTableId();
            Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tBillType).getTableId();
            Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(this.stockEntity).getTableId();
            List<Object[]> deleteList = new ArrayList<>(10);
            Map<Long, Set<Long>> deleteMap = new HashMap<>(16);
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billeEntrys = reqOutBill.getDynamicObjectCollection(this.outEntryEntity);
                Long reqOutBillId = reqOutBill.getLong("id");
                for (DynamicObject billeEntry : billeEntrys) {
                    Long mainbillid = billeEntry.getLong("mainbillid");
                    boolean isadd = billeEntry.getBoolean("isadd");
                    // deleteEntrys was built from the entry objects of these same loaded bills,
                    // which is what this membership test looks up.
                    if (isadd && deleteEntrys.contains(billeEntry)) {
                        billeEntry.set("mainbillentryid", null);
                        billeEntry.set("mainbillentryseq", null);
                        billeEntry.set("updatestockresult", "A");
                        String reqApplyEntityStr = billeEntry.getString("srcbillentity");
                        // 这里判断 如果是MDC申请那么 不去动源单据
                        if (!this.reqApplyEntity.equals(reqApplyEntityStr)) {
                            billeEntry.set("srcbillentryid", null);
                        }
                        boolean isDeleteFlag = false;
                        Set<DynamicObject> deleteSet = new HashSet<>(16);
                        // Only link rows whose source table is the stock entry table are removed,
                        // so links to other sources stay on the row.
                        DynamicObjectCollection tagLinkRows = (DynamicObjectCollection) billeEntry.get("billentry_lk");
                        for (DynamicObject tagLinkRow : tagLinkRows) {
                            if (sTableId.equals(tagLinkRow.getLong("billentry_lk_stableid"))) {
                                deleteSet.add(tagLinkRow);
                                isDeleteFlag = true;
                            }
                        }
                        if(CollectionUtils.isNotEmpty(deleteSet)){
                            tagLinkRows.removeAll(deleteSet);
                        }
                        //  删除数据
                        Set<Long> temp = deleteMap.get(reqOutBillId);
                        if (null == temp)
                            temp = new HashSet<>(16);
                        temp.add(mainbillid);
                        deleteMap.put(reqOutBillId, temp);
                    }
                }
            }
            for (Map.Entry<Long, Set<Long>> setEntry : deleteMap.entrySet()) {
                Long key = setEntry.getKey();
                Set<Long> value = setEntry.getValue();
                if (CollectionUtils.isNotEmpty(value)) {
                    for (Long aLong : value) {
                        deleteList.add(new Object[]{key, aLong});
                    }
                }
            }
            // The bills are saved before the direct database deletes, and the cleared references
            // are kept even when no pair was collected.
            SaveServiceHelper.save(reqOutBills.toArray(new DynamicObject[reqOutBills.size()]));
            // 单据关联关系维护
            if (deleteList.size() > 0) {
                // Table ids are concatenated into the SQL as numbers, and each batch row binds one
                // bill and stock bill pair. Link rows are deleted on the scm route and tracker
                // rows on the sys route.
                String sql = "delete from " + outTcTable + " where fttableid = " + tTableId + " and fstableid = " + sTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute scmRoute = new DBRoute("scm");
                DB.executeBatch(scmRoute, sql, deleteList);
                // 删除单据头的botp追踪关系
                sql = "delete from t_botp_billtracker where fttableid = " + tMainTableId + " and fstableid = " + sMainTableId + " and ftbillid = ? and fsbillid = ?";
                DBRoute sysRoute = new DBRoute("sys");
                DB.executeBatch(sysRoute, sql, deleteList);
            }
        }
    }

    /**
     * Removes the given entries from the stock bills that contain them, saves those bills, and
     * then deletes the change logs whose stockentryid is one of the removed entry ids. Only ids
     * actually found on a loaded bill are used for the log delete, so ids with no stock entry
     * leave logs untouched. A null or empty set does nothing.
     */
    private void deleteStockEntrys(Set<Long> stockEntryIds) {
        if (null != stockEntryIds && CollectionUtils.isNotEmpty(stockEntryIds)) {
            Set<String> deleteStockEntrySet = new HashSet<>(16);
            // 这里的stockids可以重复,需要去重
            QFilter qFilter = new QFilter("stockentry.id", "in", stockEntryIds);
            // Keying by primary key keeps each stock bill once, even when the filter matches
            // several of its entries.
            Map<Object, DynamicObject> pomMftstockMap = new HashMap<>(stockEntryIds.size());
            DynamicObject[] load = BusinessDataServiceHelper.load(this.stockEntity,"id,billno,stockentry,stockentry.id", qFilter.toArray());
            for (DynamicObject dynamicObject : load){
                pomMftstockMap.put(dynamicObject.getPkValue(),dynamicObject);
            }
            if (null != pomMftstockMap) {
                // 生产物料清单需要批量保存
                List<DynamicObject> saveDyn = new ArrayList<>(16);
                for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : pomMftstockMap.entrySet()) {
                    DynamicObject mftStockBill = dynamicObjectEntry.getValue();
                    List<DynamicObject> removeEntrys = new ArrayList<>(16);
                    DynamicObjectCollection stockEntrys = mftStockBill.getDynamicObjectCollection(this.stockEntryEntity);
                    for (DynamicObject stockEntry : stockEntrys) {
                        if (stockEntryIds.contains(stockEntry.getLong("id"))) {
                            removeEntrys.add(stockEntry);
                            // The id is collected in string form for the filter on the log's
                            // stockentryid.
                            deleteStockEntrySet.add(stockEntry.getString("id"));
                        }
                    }
                    // 分录删除
                    if (removeEntrys.size() > 0) {
                        stockEntrys.removeAll(removeEntrys);
                    }
                    // Every loaded bill is saved, including one that lost no entry.
                    saveDyn.add(mftStockBill);
                }
                if (CollectionUtils.isNotEmpty(saveDyn)) {
                    SaveServiceHelper.save(saveDyn.toArray(new DynamicObject[saveDyn.size()]));
                }
            }
            QFilter xLogQFilter = new QFilter("stockentryid", "in", deleteStockEntrySet);
            DeleteServiceHelper.delete(this.xstocklogEntity, new QFilter[]{xLogQFilter});
        }
    }

    private Set<DynamicObject> queryDeleteSrcStockEntrys(List<DynamicObject> reqOutBills) {
        Set<DynamicObject> result = new HashSet<>(16);
        if (null != reqOutBills) {
            Set<Long> srcStockBillIds = new HashSet<>(16);
            Set<Long> srcStockEntryIds = new HashSet<>(16);
            // With false, the botp_track_only_dirt_link option is not set, so all downstream links
            // are tracked.
            boolean onlyDirtLink = false;
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    srcStockBillIds.add(billEntry.getLong("mainbillid"));
                    srcStockEntryIds.add(billEntry.getLong("mainbillentryid"));
                }
            }
            // Tracking runs once for all referenced stock bills and entries, not once per bill
            // entry.
            Map<Long, Map<String, HashSet<Long>>> trackInfo = findTrackInfo(this.stockEntity, this.stockEntryEntity, srcStockBillIds, srcStockEntryIds, onlyDirtLink);
            for (DynamicObject reqOutBill : reqOutBills) {
                DynamicObjectCollection billEntrys = reqOutBill.getDynamicObjectCollection("billentry");
                for (DynamicObject billEntry : billEntrys) {
                    if (canBeDeleted(billEntry, trackInfo)) {
                        result.add(billEntry);
                    }
                }
            }
        }
        return result;
    }

    /**
     * check出入参数在内部追踪map中不存在，则此分录删除。
     * @param billEntry 领料单或补料单或生产退料单
     * @param trackInfo 生产物料清单下游跟着的领料单或补料单或生产退料单内部追踪map
     * @return true，可删除。
     */
    private boolean canBeDeleted(DynamicObject billEntry, Map<Long, Map<String, HashSet<Long>>> trackInfo) {
        // Decides whether a bill entry's stock entry may be removed; entries not marked isadd are
        // never deleted. For an added entry, each downstream entity on the stock entry must either
        // be this bill's own entity holding only this entry's id, or, when the entry came from a
        // request bill, hold only the entry's srcbillentryid. Any other downstream row blocks
        // deletion. A stock entry with no tracking data gives true, and so does a null entry or
        // map.
        boolean result = true;
        if (null != billEntry && null != trackInfo) {
            boolean isAdd = billEntry.getBoolean("isadd");
            if (isAdd) {
                long srcStockEntryId = billEntry.getLong("mainbillentryid");
                long billEntryId = billEntry.getLong("id");
                long srcbillentryid = billEntry.getLong("srcbillentryid");
                String srcbillentity = billEntry.getString("srcbillentity");
                Map<String, HashSet<Long>> trackMap = trackInfo.get(srcStockEntryId);
                if (null != trackMap) {
                    for (Map.Entry<String, HashSet<Long>> hashSetEntry : trackMap.entrySet()) {
                        String billKey = hashSetEntry.getKey();
                        HashSet<Long> valueSet = hashSetEntry.getValue();
                        // A stock entry linked to rows 7 and 8 of this bill type blocks deletion
                        // for row 7, because row 8 still depends on it.
                        if (this.outEntity.equals(billKey)) {
                            for (Long aLong : valueSet) {
                                if (!aLong.equals(billEntryId)) {
                                    result = false;
                                    logger.info("含有其它下游补料单");
                                    break;
                                }
                            }
                        } else if (reqApplyEntity.equals(srcbillentity)) {
                            for (Long aLong : valueSet) {
                                if (!aLong.equals(srcbillentryid)) {
                                    result = false;
                                    logger.info("含有其它下游领料申请单");
                                    break;
                                }
                            }
                        } else {
                            result = false;
                            logger.info("含有其它下游单：" + billKey);
                            break;
                        }
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }


    /**
     * 查询生产物料清单指定分录的下游关联单据。
     *
     * @param entityNumber 源头单据标识
     * @param entryKey     源头分录标识
     * @param billIds      源头单据内码集合
     * @param entryIds     源头分录内码集合
     * @param onlyDirtLink 是否仅追踪脏数据关联
     * @return 以源头分录内码为key，下游单据标识及分录内码为value的map
     */
    private Map<Long, Map<String, HashSet<Long>>> findTrackInfo(String entityNumber, String entryKey,
                                                                Set<Long> billIds, Set<Long> entryIds, boolean onlyDirtLink) {
        // Builds a map from each source stock entry id to downstream entity numbers and their
        // entry ids, using the direct target nodes of each link node. Each target's entity number
        // is resolved from its main table id through EntityMetadataCache. Blank keys or empty id
        // sets return an empty map without a query. Stock entry 5 linked to two rows of one bill
        // type gives 5 mapped to that type and both row ids.
        Map<Long, Map<String, HashSet<Long>>> trackInfoMap = new HashMap<>(16);
        if (StringUtils.isNotBlank(entityNumber) && StringUtils.isNotBlank(entryKey)
                && CollectionUtils.isNotEmpty(billIds) && CollectionUtils.isNotEmpty(entryIds)) {
            OperateOption option = OperateOption.create();
            if (onlyDirtLink) {
                option.setVariableValue("botp_track_only_dirt_link", "true");
            }
            List<BFRowLinkDownNode> bfRowLinkDownNodes = BFTrackerServiceHelper
                    .loadLinkDownNodes(this.stockEntity, "stockentry", billIds.toArray(new Long[billIds.size()]),
                            entryIds.toArray(new Long[entryIds.size()]), option);
            if (null != bfRowLinkDownNodes) {
                Iterator<BFRowLinkDownNode> iterator = bfRowLinkDownNodes.iterator();
                while (iterator.hasNext()) {
                    BFRowLinkDownNode bfRowLinkDownNode = iterator.next();
                    BFRowId sRowId = bfRowLinkDownNode.getRowId();
                    Long sEntryId = sRowId.getEntryId();
                    Map<String, HashSet<Long>> tempMap = trackInfoMap.get(sEntryId);
                    if (null == tempMap)
                        tempMap = new HashMap<>(16);
                    // Only the direct target nodes are read, so rows further downstream of those
                    // targets are not included.
                    Map<BFRowId, BFRowLinkDownNode> tNodes = bfRowLinkDownNode.getTNodes();
                    Iterator<Map.Entry<BFRowId, BFRowLinkDownNode>> tIterator = tNodes.entrySet().iterator();
                    while (tIterator.hasNext()) {
                        Map.Entry<BFRowId, BFRowLinkDownNode> next = tIterator.next();
                        BFRowLinkDownNode value = next.getValue();
                        BFRowId rowId = value.getRowId();
                        Long entryId = rowId.getEntryId();
                        Long mainTableId = rowId.getMainTableId();
                        String tEntityNumber = EntityMetadataCache.loadTableDefine(mainTableId).getEntityNumber();
                        HashSet<Long> tEntityIds = tempMap.get(tEntityNumber);
                        if (null == tEntityIds)
                            tEntityIds = new HashSet<>(16);
                        tEntityIds.add(entryId);
                        tempMap.put(tEntityNumber, tEntityIds);
                    }
                    trackInfoMap.put(sEntryId, tempMap);
                }
            }
        }
        return trackInfoMap;
    }

    /**
     * Sets the value only when the object is non-empty and has the property. Optional fields such
     * as processseq or workstation are skipped without error on entities that lack them.
     */
    private void setValue(DynamicObject dyn, String key, Object value) {
        if(ObjectUtils.isNotEmpty(dyn) && dyn.containsProperty(key)) {
            dyn.set(key, value);
        }
    }
}
