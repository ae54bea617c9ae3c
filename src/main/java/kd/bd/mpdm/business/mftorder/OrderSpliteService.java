/*
 * Supports splitting production order entries. splitMftOrderService passes a JSON request to
 * readParam, which turns each row into an entry of an unsaved pom_ordersplit object.
 * MyTaskSplitOrder.dealData then works on those entries and fills a result map, which is returned
 * as JSON. pushBills and pushOmBills select the chosen order entries plus their direct child
 * entries and push them through the conversion service to pom_mftorder or om_mftorder. The other
 * static helpers build form and field lists, estimate scrap quantity, query transfer and tech
 * bills, and open the split orders. The static logger is the only shared state.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.query.helper.WorkcenterQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class OrderSpliteService {
    /**
     * Shared by every static method; only info messages are written, for an empty push selection
     * and for push errors.
     */
    private static Log logger = LogFactory.getLog(OrderSpliteService.class);

    // 生成拆分工单表单
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String action) {
        // 拆分表单参数
        FormShowParameter showParameter = new FormShowParameter();
        // 设置要显示的表单编码
        showParameter.setFormId("pom_ordersplit");
        // 设置表单标题
        showParameter.setCaption(caption);
        // 设置打开方式-新标签页。
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Nothing is opened here; the caller has to pass the returned parameter to a view's
        // showForm to display the split form.
        return showParameter;
    }

    /**
     * A fresh PageCache is built from the given key on every call. It returns true only when the
     * cached "opProgressStop" value is exactly "1"; a missing entry or any other value reads as
     * not stopped.
     */
    public static boolean isStop(String pageCacheOption) {
        PageCache pageCache = new PageCache(pageCacheOption);
        String startProgress = pageCache.get("opProgressStop");
        return "1".equals(startProgress);
    }

    /**
     * Builds a comma-separated field list for loading an entity. Header properties come first,
     * then properties from each entry with a "treeentryentity." prefix, whatever entry key was
     * passed, then the entry keys themselves. Multi-language text properties and names ending in
     * "_id" are left out. For example, header billno and org plus entry key treeentryentity with
     * qty gives "billno,org,treeentryentity.qty,treeentryentity".
     */
    public static String getBillAllPropers(String entityKey, String... entryEntityKey) {
        String result = "";
        // A blank entity key or no entry keys at all returns the empty string, and no metadata is
        // touched.
        if (StringUtils.isBlank(entityKey) || entryEntityKey.length == 0) {
            return result;
        }
        // An empty new instance is created only so its entity type can be read; no stored data is
        // loaded.
        DynamicObject billDyn = ORM.create().newDynamicObject(entityKey);
        List<String> proNameList = new ArrayList<>(10);
        DataEntityPropertyCollection properties = billDyn.getDataEntityType().getProperties();
        for (IDataEntityProperty pro : properties) {
            // 排除多语言文本
            if (pro instanceof MuliLangTextProp) {
                continue;
            }
            String propName = pro.getName();
            if (propName.endsWith("_id")) {
                // 排除基础资料
                continue;
            }
            proNameList.add(propName);
        }
        for (String entryEntity : entryEntityKey) {
            if (StringUtils.isNotBlank(entryEntity)) {
                // The entry collection of the empty object supplies the entry's property metadata.
                // Blank entry keys are skipped in this loop.
                DynamicObjectCollection entryDynCol = billDyn.getDynamicObjectCollection(entryEntity);
                DataEntityPropertyCollection entryProperties = entryDynCol.getDynamicObjectType().getProperties();
                for (IDataEntityProperty pro : entryProperties) {
                    // 排除多语言文本
                    if (pro instanceof MuliLangTextProp) {
                        continue;
                    }
                    String propName = pro.getName();
                    if (propName.endsWith("_id")) {
                        // 排除基础资料
                        continue;
                    }
                    proNameList.add("treeentryentity." + propName);
                }
            }
        }
        // Entry keys are appended only when at least one property survived the filters. If none
        // did, the result stays the empty string.
        if (proNameList.size() > 0) {
            for (String entryEntity : entryEntityKey) {
                proNameList.add(entryEntity);
            }
            result = Joiner.on(",").join(proNameList);
        }
        return result;
    }

    /**
     * 计算预计报废数量
     *
     * @param mftOrderEntry 生产工单单据体
     */
    public static BigDecimal calEstscrapqty(DynamicObject mftOrderEntry, DynamicObject org) {
        // Stays zero when the entry is null, or when the plan-info branch finds no plan record.
        BigDecimal estscrapqty = BigDecimal.ZERO;
        if (null != mftOrderEntry) {
            BigDecimal yield = mftOrderEntry.getBigDecimal("yieldrate");
            BigDecimal qty = mftOrderEntry.getBigDecimal("qty");
            // 分录良率大于0，取分录上的良率
            // 有BOM，取BOM上的良率
            // 无BOM，取物料计划信息上的良率

            DynamicObject bom = mftOrderEntry.getDynamicObject("bomid");
            // A strictly positive entry yield wins. With qty 100 and yieldrate 0.95 the result is
            // 100 × (1 − 0.95) = 5. A zero or negative yield falls through to the BOM or plan
            // lookup.
            if (BigDecimal.ZERO.compareTo(yield) < 0) {
                estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(yield));
                // 生产数量*（1-良率）
            } else if (null == bom) {
                // Only reached without a BOM. org must be non-null here, because
                // getMaterialPlanInfo reads its id to build the data-isolation filter.
                DynamicObject planinfo = getMaterialPlanInfo(mftOrderEntry, org);
                if (planinfo != null) {
                    BigDecimal yieldrate = planinfo.getBigDecimal("yield");
                    estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(new BigDecimal(yieldrate.toString())));
                }
            } else {
                // The BOM yield is used as stored. A BOM yield of 0 with qty 100 gives 100 × (1 −
                // 0) = 100, so the whole quantity counts as scrap.
                BigDecimal yieldrate = bom.getBigDecimal("yieldrate");
                estscrapqty = qty.multiply(BigDecimal.valueOf(1L).subtract(yieldrate));
                // 生产数量*（1-良率）
            }
        }
        return estscrapqty;
    }

    /**
     * 获取物料计划信息
     *
     * @param mftOrderEntry 生产工单单据体
     */
    private static DynamicObject getMaterialPlanInfo(DynamicObject mftOrderEntry, DynamicObject org) {
        // Looks the plan up by the material's masterid, within the plan records the base-data
        // filter allows for this org. It returns null when the entry has no material or no plan
        // matches.
        DynamicObject mftMaterial = mftOrderEntry.getDynamicObject("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            //校验多组织数据隔离
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org.getLong("id"));
            qFilter.and(new QFilter("masterid", "=", bdmaterial.getLong("id")));
            // Several plan fields are loaded, but calEstscrapqty reads only yield from the result.
            DynamicObject planInfo = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", "yield,leadtimetype,fixedleadtime,changeleadtime,preprocessingtime,postprocessingtime,changebatch", new QFilter[]{qFilter});
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }


    /**
     * 推送数据
     *
     * @param mftorderBillForPkList： 生产工单列表
     * @param srcEntryIdInSplitEntrys 参与拆分的生产工单分录id集合
     */
    public static List<DynamicObject> pushBills(List<DynamicObject> mftorderBillForPkList,
                                                Set<Long> srcEntryIdInSplitEntrys,
                                                Map<DynamicObject, String> res) {
        // Delegates with pom_mftorder as the source and a fixed conversion rule id; res is not
        // handed on.
        return pushBills(mftorderBillForPkList, srcEntryIdInSplitEntrys, "pom_mftorder", "1328292396806731776");
    }

    /**
     * The caller chooses the source entity and rule id. The target is always pom_mftorder, and the
     * rule id selects the conversion mapping the conversion service applies.
     */
    public static List<DynamicObject> pushBills(List<DynamicObject> mftorderBillForPkList,
                                                Set<Long> srcEntryIdInSplitEntrys, String sourceEntity, String ruleId) {
        // 下推参数
        PushArgs pushArgs = new PushArgs();
        // 正向下推
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber("pom_mftorder");
        // 暂不关联业务权限
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        // 生成转换报告
        pushArgs.setBuildConvReport(true);

        List<DynamicObject> targetBillObjs;
        // doPush gathers the selected rows, runs the push and returns the loaded target objects,
        // using entityKey as the target type.
        targetBillObjs = doPush(pushArgs, "pom_mftorder", mftorderBillForPkList, srcEntryIdInSplitEntrys);

        return targetBillObjs;

    }

    public static List<DynamicObject> pushOmBills(List<DynamicObject> mftorderBillForPkList,
                                                  Set<Long> srcEntryIdInSplitEntrys,
                                                  Map<DynamicObject, String> res) {
        // Same delegation as the pom_mftorder variant, but with its own fixed rule id; res is not
        // handed on.
        return pushOmBills(mftorderBillForPkList, srcEntryIdInSplitEntrys, "pom_mftorder", "1622374736220747776");
    }

    public static List<DynamicObject> pushOmBills(List<DynamicObject> mftorderBillForPkList,
                                                  Set<Long> srcEntryIdInSplitEntrys, String sourceEntity, String ruleId) {
        // 下推参数
        PushArgs pushArgs = new PushArgs();
        // 正向下推
        pushArgs.setSourceEntityNumber(sourceEntity);
        // Identical to pushBills except that the target entity, and so the loaded result type, is
        // om_mftorder.
        pushArgs.setTargetEntityNumber("om_mftorder");
        // 暂不关联业务权限
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleId);
        // 生成转换报告
        pushArgs.setBuildConvReport(true);

        List<DynamicObject> targetBillObjs;
        targetBillObjs = doPush(pushArgs, "om_mftorder", mftorderBillForPkList, srcEntryIdInSplitEntrys);

        return targetBillObjs;

    }

    /**
     * Each non-null bill's entries are checked against srcEntryIdInSplitEntrys. A match adds that
     * entry and its direct children as selected rows keyed by the bill's primary key and the entry
     * id. After the push, fail messages are gathered and logged, and the target objects are loaded
     * from the result.
     */
    private static List<DynamicObject> doPush(PushArgs pushArgs, String entityKey,
                                              List<DynamicObject> mftorderBillForPkList,
                                              Set<Long> srcEntryIdInSplitEntrys) {
        // 下推需要操作的源单信息
        List<ListSelectedRow> needPushRows = new ArrayList<>(10);

        for (DynamicObject mftorderBill : mftorderBillForPkList) {
            if (null == mftorderBill) {
                continue;
            }
            DynamicObjectCollection entrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                long entryId = entry.getLong("id");
                if (srcEntryIdInSplitEntrys.contains(entryId)) {
                    // 参与拆分下推
                    List<Long> entryIds = matchOrderEntryIdsInOrderBill(entryId, mftorderBill);
                    for (Long entryIdTem : entryIds) {
                        ListSelectedRow srcBill = new ListSelectedRow(mftorderBill.getPkValue());
                        srcBill.setEntryEntityKey("treeentryentity");
                        srcBill.setEntryPrimaryKeyValue(entryIdTem);
                        needPushRows.add(srcBill);
                    }
                }
            }
        }

        // An empty selection is only logged; the push below still runs with no rows.
        if (needPushRows.isEmpty()) {
            logger.info("对应的生产工单没有需要下推的数据。");
        }

        pushArgs.setSelectedRows(needPushRows);

        // 下推操作
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // 输出错误信息
        StringBuilder errMessage = new StringBuilder().append(pushResult.getMessage());
        // Fail messages from each source bill report are concatenated with no separator.
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            errMessage.append(billReport.getFailMessage());
        }

        // 如果下推存在错误信息
        if (null != errMessage
                && !"null".equals(errMessage.toString())
                && !"".equals(errMessage.toString())) {
            logger.info("下推失败:" + errMessage);
        }

        // 加载目标单据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(entityKey);
        List<DynamicObject> targetBillObjs = pushResult
                .loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);

        return targetBillObjs;
    }

    /**
     * 根据拆分分录id匹配订单分录，包含当前分录、以及当前分录已经下推生成的子分录
     *
     * @param orderEntryId 订单分录id
     * @param orderBill    订单单据
     */
    public static List<Long> matchOrderEntryIdsInOrderBill(Long orderEntryId, DynamicObject orderBill) {
        // Returns an empty list when the bill is null or the id is 0.
        List<Long> orderEntryIds = new ArrayList<>(10);
        if (null != orderBill && 0 != orderEntryId) {
            DynamicObjectCollection orderBillEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
            // 订单分录
            for (DynamicObject entry : orderBillEntrys) {
                if (null == entry) {
                    continue;
                }
                Long entryId = entry.getLong("id");
                Long entryPId = entry.getLong("pid");
                // 当前id == 拆分id
                //  || 当前pid == 拆分id
                if (orderEntryId.equals(entryId) || orderEntryId.equals(entryPId)) {
                    orderEntryIds.add(entryId);
                }
            }
        }
        return orderEntryIds;
    }

    public static void viewSplitOrder(List<Object> entryIdList, List<Long> entryOrgValues,
                                      IFormView view) {
        // 生产工单
        if (CollectionUtils.isNotEmpty(entryIdList)) {
            String keyEntity = "pom_mftorder";
            List<QFilter> qfilterList = new ArrayList<>();
            // Split orders are found through their entry field srcsplitbillseq holding one of the
            // selected source entry ids. Only the id field is loaded.
            QFilter qfilter = new QFilter("treeentryentity.srcsplitbillseq", "in", entryIdList);
            qfilterList.add(qfilter);
            // 查询拆分的生产工单
            Map<Object, DynamicObject> splitOrderMap = BusinessDataServiceHelper
                    .loadFromCache(keyEntity, "id",
                            qfilterList.toArray(new QFilter[qfilterList.size()]));
            // No matching split order shows a tip and opens nothing.
            if (null == splitOrderMap || splitOrderMap.size() == 0) {
                view.showTipNotification(
                        ResManager.loadKDString("没有拆分生成的生产工单。", "OrderSpliteService_0", "bd-mpdm-business", new Object[0]));
                return;
            }

            List<Long> splitOrderIds = new ArrayList<>(10);
            for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : splitOrderMap.entrySet()) {
                splitOrderIds.add(objectDynamicObjectEntry.getValue().getLong("id"));
            }

            // Exactly one order opens its bill form. Several open a list filtered to their ids.
            // Both forms get entryOrgValues as the "useorgIdFilter" custom parameter.
            if (splitOrderIds.size() == 1) {
                BillShowParameter showParameter = ManuFactureTraceUtils
                        .createBillShowParam(keyEntity, splitOrderIds.get(0));
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                view.showForm(showParameter);
            } else {
                // 查询列表
                List<QFilter> list = new ArrayList<>(10);
                list.add(new QFilter("id", "in", splitOrderIds));
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, list);
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                view.showForm(showParameter);
            }
        } else {
            // An empty or null selection only shows this tip.
            view.showTipNotification(ResManager.loadKDString("请先选择分录。", "OrderSpliteService_1", "bd-mpdm-business", new Object[0]));
            return;
        }
    }

    /**
     * Sums transferbaseqty per out-process entry id, not per order entry id. It covers transfer
     * bills whose out entry references one of the given order entries, with biztype "1" and
     * billstatus other than "C". An empty or null set returns an empty map without querying.
     */
    public static Map<Long, BigDecimal> queryTransferQtyMap(Set<Long> mftorderEntryIds) {
        Map<Long, BigDecimal> transferMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(mftorderEntryIds)) {
            // 查询转移单
            QFilter transferQFilter = new QFilter("outentryentity.manufactureentryid", "in", mftorderEntryIds);
            transferQFilter.and("outentryentity.biztype", "=", "1");
            transferQFilter.and("billstatus", "!=", "C");
            // try-with-resources closes the DataSet even when reading a row throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrderSplitValidateService.queryTransferMap", "sfc_protransferbill",
                    "outentryentity.outprocessid,outentryentity.transferbaseqty", new QFilter[]{transferQFilter}, null)) {
                if (null != dataSet) {
                    for (Row row : dataSet) {
                        long processEntryId = row.getLong("outentryentity.outprocessid");
                        // Rows for the same process accumulate. Two rows for process 501 with 3
                        // and 4 give {501: 7}.
                        BigDecimal totalTransferQty =
                                null == transferMap.get(processEntryId) ? BigDecimal.ZERO : transferMap.get(processEntryId);
                        totalTransferQty = totalTransferQty.add(row.getBigDecimal("outentryentity.transferbaseqty"));
                        transferMap.put(row.getLong("outentryentity.outprocessid"), totalTransferQty);
                    }
                }
            }
        }
        return transferMap;
    }

    /**
     * Loads the tech bills linked to the given order entries through mftentryseq. The filter
     * applies to operation entries: oprinvalid must be "0" and oprstatus must not be "F" or "G".
     * The bill type comes from the enum mapping for pom_mftorder.
     */
    public static DynamicObject[] queryTechBillcol(Set<Long> mftorderEntryIds) {
        List<String> techStatus = new ArrayList<>(2);
        techStatus.add("F");
        techStatus.add("G");
        QFilter techQf = new QFilter("mftentryseq", "in", mftorderEntryIds).and(new QFilter("oprentryentity.oprinvalid", "=", "0").and("oprentryentity.oprstatus", "not in", techStatus));
        return BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey("pom_mftorder"), "baseqty,oprentryentity.oprtotalsplitqty,oprentryentity.pushreportbaseqty,oprentryentity.oprtotaloutbaseqty,mftentryseq,oprentryentity.pushreportbaseqty,oprentryentity.oprtotaloutbaseqty,oprentryentity.entrustorderqty,oprentryentity.oprstatus,oprentryentity.oprinvalid", techQf.toArray());
    }

    public static DynamicObject matchTechBill(DynamicObject[] techBillcol, Long mftorderEntryId) {
        // 匹配生产工单分录对应的工艺单据
        DynamicObject result = null;
        for (DynamicObject techBill : techBillcol) {
            if (null != techBill && null != techBill.getDynamicObject("mftentryseq")
                    && techBill.getDynamicObject("mftentryseq").getLong("id") == mftorderEntryId) {
                // A linear scan returns the first bill whose mftentryseq reference has this id.
                // Null bills and bills without that reference are skipped, and null is returned
                // when nothing matches.
                result = techBill;
                break;
            }
        }
        return result;
    }

    //拆分任务--拆分生产工单
    public static JSONObject splitMftOrderService(JSONObject param) {
        // 参与拆分下推的生产工单分录id集合
        Set<Long> srcEntryIdInSplitEntrys = new HashSet<>(8);
        // Maps each order entry id to its requested split quantity. A repeated id keeps the last
        // quantity read.
        Map<Long, BigDecimal> actSplitQtyMap = new HashMap<>(8);
        List<DynamicObject> billEntryList = new ArrayList<>(8);
        // Maps each split entry built by readParam to a message, which starts as "". dealData
        // receives this map, and whatever it holds afterwards becomes the response detail.
        Map<DynamicObject, String> res = new HashMap<>(8);
        //解析参数，放进map里面
        readParam(param, srcEntryIdInSplitEntrys, actSplitQtyMap, billEntryList, res);
        String splitsrctype = param.getString("splitsrctype");
        //开始拆分
        MyTaskSplitOrder split = new MyTaskSplitOrder();
        split.setDispatchSource(splitsrctype);
        // If readParam found an empty request, every collection is empty and the response carries
        // an empty detail array.
        split.dealData(srcEntryIdInSplitEntrys, billEntryList, null, res, actSplitQtyMap);
        //解析返回值
        JSONObject result = new JSONObject();
        JSONArray detail = new JSONArray();
        // Each detail element is a one-key object from entry id to message, such as {"123":""}.
        // Because res is a HashMap, the order of elements does not follow the request order.
        for (Map.Entry<DynamicObject, String> entry : res.entrySet()) {
            DynamicObject key = entry.getKey();
            String value = entry.getValue();
            JSONObject detailRow = new JSONObject();
            detailRow.put(key.get("splitmftorderentryid").toString(), value);
            detail.add(detailRow);
        }
        result.put("detail", detail);
        return result;

    }

    private static void readParam(JSONObject param, Set<Long> srcEntryIdInSplitEntrys, Map<Long, BigDecimal> actSplitQtyMap, List<DynamicObject> billEntryList, Map<DynamicObject, String> res) {
        if (param.isEmpty()) {
            logger.info("未读取到参数");
            return;
        }
        // The unsaved split-form object only serves as a container, so each added entry has the
        // spittreeentryentity type that dealData works on.
        DynamicObject splitDy = BusinessDataServiceHelper.newDynamicObject("pom_ordersplit");
        DynamicObjectCollection splitDyEntry = splitDy.getDynamicObjectCollection("spittreeentryentity");
        //明细分录
        JSONArray splitData = param.getJSONArray("splitData");
        for (int i = 0; i < splitData.size(); i++) {
            JSONObject paraRow = splitData.getJSONObject(i);
            Long orderEntryID = paraRow.getLong("splitmftorderentryid");
            // A duplicate entry id is kept once in the set, yet each of its rows still adds its
            // own entry to billEntryList and res.
            srcEntryIdInSplitEntrys.add(orderEntryID);
            BigDecimal splitQty = paraRow.getBigDecimal("splitqty");
            actSplitQtyMap.put(orderEntryID, splitQty);

            DynamicObject billEntry = splitDyEntry.addNew();
            billEntry.set("splitmftorderentryid", orderEntryID);
            billEntry.set("seq", paraRow.getInteger("seq"));
            // Referenced records are loaded from cache by the ids in the row, with only their id
            // field.
            DynamicObject bd_measureunits = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("splitunit"), "bd_measureunits", "id");
            billEntry.set("splitunit", bd_measureunits);
            billEntry.set("splitqty", splitQty);
            billEntry.set("splitauxptyqty", paraRow.getBigDecimal("splitauxptyqty"));
            billEntry.set("splitbaseqty", paraRow.getBigDecimal("splitbaseqty"));
            DynamicObject producedept = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("splitproducedept"), "bos_org", "id");
            billEntry.set("splitproducedept", producedept);
            //拆分后入库部门
            DynamicObject inwaredept = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("inwardept"), "bos_org", "id");
            billEntry.set("inwardept", inwaredept);
            //拆分后仓库
            DynamicObject warehouse = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("warehouse"), "bd_warehouse", "id");
            billEntry.set("warehouse", warehouse);
            //拆分后库位
            DynamicObject location = BusinessDataServiceHelper.loadSingleFromCache(paraRow.getLong("location"), "bd_location", "id");
            billEntry.set("location", location);
            billEntry.set("splitplanpreparetime", paraRow.getDate("splitplanpreparetime"));
            billEntry.set("splitplanbegintime", paraRow.getDate("splitplanbegintime"));
            billEntry.set("splitplanendtime", paraRow.getDate("splitplanendtime"));
            billEntry.set("splittype", paraRow.getString("splittype"));
            //拆分后工作中心
            DynamicObject workcenter = WorkcenterQueryHelper.getDataCacheByID(paraRow.getLong("splitworkcenter"));
            billEntry.set("splitworkcenter", workcenter);
            // Batch mode is always set to "B", whatever the request contains.
            billEntry.set("splitbatchmode", "B");
            // newscheduleplanid from the request is stored as the split entry's ordersrcbillid.
            billEntry.set("ordersrcbillid", paraRow.getLong("newscheduleplanid"));
            billEntryList.add(billEntry);
            // Each entry starts with an empty message, so every requested row appears in the
            // response even if dealData writes nothing for it.
            res.put(billEntry, "");
        }
    }

    /**
     * Uses the same operation filter as queryTechBillcol, but reads the tech bill type mapped from
     * om_mftorder and loads a different set of fields, including units, material and quantities.
     */
    public static DynamicObject[] queryOmTechBillcol(Set<Long> mftorderEntryIds) {
        QFilter techQf = new QFilter("mftentryseq", "in", mftorderEntryIds).and(new QFilter("oprentryentity.oprinvalid", "=", "0").and("oprentryentity.oprstatus", "not in", Arrays.asList("F", "G")));
        DynamicObject[] load = BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey("om_mftorder"),
                "unit,baseunit,baseqty,oprtotalsplitqty,material,oprunit,headunit,pushreportqty,oprtotaloutbaseqty,mftentryseq,oprtotaloutbaseqty,entrustorderqty,oprstatus,oprinvalid,headqty,operationqty", techQf.toArray());
        return load;
    }

}
