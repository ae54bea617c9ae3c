/*
 * Splits selected rows of production and outsourced work orders into new orders as a Runnable, and
 * reports each row's outcome through a page cache. For every split row, dealData checks the source
 * entry, builds a new order from a pushed-down copy using ids reserved up front, and reduces the
 * source entries by what was split off. New orders are saved in one transaction. Source updates,
 * stock, technics and the split log run in a second transaction, and if that one fails the new
 * orders are deleted again. Instance fields link source and new entries during the row loop, so
 * one instance serves one run.
 */
package kd.bd.mpdm.business.mftorder;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Longs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bd.mpdm.business.helper.OrderSplitTechnicsHelper;
import kd.bd.mpdm.business.helper.split.OrderSplitHelper;
import kd.bd.mpdm.business.manuversion.AutoSetManuVersionParamEntryHelper;
import kd.bd.mpdm.business.manuversion.IAutoSetManuVersionParamEntryExt;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

/**
 * Implements Runnable so the split can be handed to a thread. The id counters and result maps
 * below are instance fields that nothing clears, so a fresh instance is needed for each batch of
 * rows.
 */
public class MyTaskSplitOrder implements Runnable {
    private static Log logger = LogFactory.getLog(MyTaskSplitOrder.class);
    /**
     * Captured from the caller and reinstalled in run through RequestContext.copyAndSet, before
     * any service helper is called.
     */
    private RequestContext rc;
    /**
     * Id of the page cache that receives progress under opProgressPro and one message per split
     * row. On failure it also receives the exception text under opexception.
     */
    private String pageId;
    /**
     * Split rows. Each supplies splitmftorderentryid, splittype, splitqty, seq and the values
     * copied onto the new order entry.
     */
    private List<DynamicObject> selectDym;
    private DynamicObjectCollection orderEntrys;
    
    /**
     * Read positions in the two id pools built by genNewOrderPkValues. getPkValue advances the
     * matching one on every call, and nothing resets them.
     */
    private int pkValuePomConner;
    private int pkValueOmConner;
    
    /**
     * Source entry ids, main and non-main, that produced entries in a successfully created order.
     * After saving, this set drives stock generation, technics generation and the split log.
     */
    private Set<Object> orderEntryIds = new HashSet<Object>(10);
    /**
     * Maps a source entry id to the new entries made from it. Main-product entries are filed under
     * the split row's source entry; the others under the id of their srcsplitbillseq.
     */
    private Map<Object, List<DynamicObject>> newOrderEntryMap = new HashMap<Object, List<DynamicObject>>(16);
    /**
     * Maps a new entry id to the new order that contains it.
     */
    private Map<Object, DynamicObject> newOrderMap = new HashMap<Object, DynamicObject>(16);
    /**
     * Maps a source entry id to that source entry, filled only when the entry's producttype is C.
     */
    private Map<Object, DynamicObject> orderEntryMap = new HashMap<Object, DynamicObject>(16);
    /**
     * Maps a source entry id, including non-main child ids, to the source order it belongs to.
     */
    private Map<Object, DynamicObject> oldOrderMap = new HashMap<Object, DynamicObject>(16);
    /**
     * Source entries whose recorded inbound quantities already reach the lower inbound limit
     * recomputed by the split. updateOrderBills moves them to end-work status.
     */
    private Set<Long> orderEntryIdsForUpdateEndWorkTime = new HashSet<>(10);
    /**
     * Source entries touched by a successful split. When non-empty, it triggers the
     * auditCalMaterial and orderSplitExpand events at the end of dealData.
     */
    private Set<Long> orderEntryIdsForUpdate =new HashSet<>(10);
    /**
     * Source order ids, added alongside orderEntryIdsForUpdate and sent with it in the
     * auditCalMaterial event.
     */
    private Set<Long> orderIdsForUpdate = new HashSet<>(10);

    /**
     * Only the value mps_scheduleplan changes behaviour. It adds the plan-status check, an extra
     * production-version pass and the Mps variants of stock and technics generation, and it keeps
     * the fallback inbound department on new entries.
     */
    private String dispatchSource = "pom_mftorder";// 调度来源，默认为pom_mftorder

    /**
     * 读取调度来源
     * 
     * @return
     */
    public String getDispatchSource() {
        return dispatchSource;
    }

    /**
     * 设置调度来源，为空时保持原值
     * 
     * @param dispatchSource
     */
    public void setDispatchSource(String dispatchSource) {
        // Blank or null input keeps the previous value, so callers may pass an unset source
        // without erasing the default.
        if (StringUtils.isNotBlank(dispatchSource)) {
            this.dispatchSource = dispatchSource;
        }
    }

    /**
     * Leaves context, page and rows unset. dealData can still be called directly, since it takes
     * its inputs as parameters.
     */
    public MyTaskSplitOrder(){}
    
    public MyTaskSplitOrder(RequestContext rc, String pageId, List<DynamicObject> selectDym, DynamicObjectCollection orderEntrys){
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.orderEntrys = orderEntrys;
    }
    
    @Override
    public void run() {
         // Makes the captured context current on this thread, so user lookups such as
         // UserServiceHelper.getCurrentUser inside doTask act for the caller.
         RequestContext.copyAndSet(rc);
         try{
             doTask();
         }catch(Exception e){
             // Any failure is written to the page under opexception and logged. In that case
             // progress is not set to 100 and no per-row messages are published.
             PageCache pageCache = new PageCache(pageId);
             pageCache.put("opexception", e.toString());
             logger.error(e);
         }
         
    }
    
    /**
     * Turns the selected rows into the inputs dealData expects, runs it, then publishes every
     * row's message to the page cache.
     */
    private void doTask(){
        List<DynamicObject> selectDyms = this.selectDym;
        // Every row starts with an empty message and dealErrorResult appends to it. Throughout
        // dealData, a blank message means no problem has been recorded for that row yet.
        Map<DynamicObject, String> res = new HashMap<>(selectDyms.size());
        //待处理的分录数据
        List<DynamicObject> billEntryList = new ArrayList<DynamicObject>(selectDyms.size());
        //待处理的源生产工单分录id集合
        Set<Long> srcEntryIdInSplitEntrys = new HashSet<>(16);
        //并行拆分情况下，单笔工单分录拆分总量
        Map<Long, BigDecimal> actSplitQtyMap = new HashMap<>(16);
        for(DynamicObject select : selectDyms){
            long srcEntryId = select.getLong("splitmftorderentryid");
            billEntryList.add(select);
            res.put(select, "");
            srcEntryIdInSplitEntrys.add(srcEntryId);
            //并行拆分情况下，单笔工单分录拆分总量
            BigDecimal actTotalSplitQty = null == actSplitQtyMap.get(srcEntryId)?BigDecimal.ZERO:actSplitQtyMap.get(srcEntryId);
            BigDecimal splitqty = select.getBigDecimal("splitqty");
            actTotalSplitQty = actTotalSplitQty.add(splitqty);
            actSplitQtyMap.put(srcEntryId, actTotalSplitQty);
        }
        // Passes the page id as pageCacheOption, which turns on progress updates and success
        // messages inside dealData.
        dealData(srcEntryIdInSplitEntrys, billEntryList, pageId, res, actSplitQtyMap);
        PageCache pageCache = new PageCache(pageId);
        for(Iterator<Map.Entry<DynamicObject, String>> iterator = res.entrySet().iterator();iterator.hasNext();){
            Map.Entry<DynamicObject, String> item = iterator.next();
            if(null != item){
                DynamicObject entry = item.getKey();
                if(null != entry){
                    // One key per row: source entry 1001 with seq 2 gives SOR:1001@seq:2. Rows
                    // sharing a source entry stay apart through seq.
                    String key = "SOR:"+entry.getString("splitmftorderentryid")+"@seq:"+entry.getInt("seq") ;
                    pageCache.put(key, item.getValue());
                }
            }
        }
        // Set after every row message is in place. dealData itself reports at most (n-1)*100/n.
        pageCache.put("opProgressPro", "100");
    }
    
    /**
     * 拆分处理
     * @param srcEntryIdInSplitEntrys
     * @param billEntryList
     * @param pageCacheOption
     */
    public void dealData(Set<Long> srcEntryIdInSplitEntrys, List<DynamicObject> billEntryList, String pageCacheOption, Map<DynamicObject, String> res, Map<Long, BigDecimal> actSplitQtyMap){
        // Row count used as the progress denominator.
        int numInt = billEntryList.size();
        int indexInt = 0;
        //非主产品的同一个源分录拆分数量总量，key：源工单分录id，value：拆分后生成工单数量总和
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap = new HashMap<Long, BigDecimal>();
        // Maps a new main-product entry id to its split reason, handed to the split log.
        Map<Object, Map<String, Object>> splitMap = new HashMap<>();
        // Pushed technics records for the source entries. The two sets below hold the entry ids
        // that fail the production check and the outsourcing check; checkInfo picks one of them by
        // split type.
        List<DynamicObject> manftechInfos = OrderSplitValidateService.queryPushedManftechInfos("pom_mftorder",
        		srcEntryIdInSplitEntrys);
        Set<Long> mftentryPkvalus = OrderSplitValidateService.manftechValFail(manftechInfos);
        Set<Long> mftentryOmPkvalus = OrderSplitValidateService.manftechOmValFail(manftechInfos);
        // 待处理的源生产工单分录id集合进行未审核委外工单是否存在委外消耗单据
        Set<Long> orderEntryIdsInUnAuditXmftorderBill = OrderSplitValidateService.queryUnAuditXmftorderBill(new ArrayList<>(srcEntryIdInSplitEntrys));
        // 待处理的源生产工单分录id集合进行未审核委外工单是否存在委外领料单据
        Set<Long> orderEntryIdsInUnAuditXmftstockBill = OrderSplitValidateService.queryUnAuditXmftstockBill(new ArrayList<>(srcEntryIdInSplitEntrys));
        //查询的工单单据属性
        String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", "treeentryentity");
        QFilter qFilter = new QFilter("treeentryentity.id", "in", srcEntryIdInSplitEntrys);
        // Loads every source order holding one of the entries, with the full property list from
        // getBillAllPropers, so clones and updates work on complete objects.
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load("pom_mftorder", selectPro, new QFilter[]{qFilter});
        List<DynamicObject> mftorderBillForPkList = new ArrayList<>(mftorderBillForPks.length);
        for(DynamicObject dynamicObject : mftorderBillForPks){
            mftorderBillForPkList.add(dynamicObject);
        }
        //转移数量，key：源工单分录id，value：转移数量
        Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(srcEntryIdInSplitEntrys);
        // Technics bills for the source entries. checkInfo picks the one for each row through
        // matchTechBill.
        DynamicObject[] techBillcol = OrderSpliteService.queryTechBillcol(srcEntryIdInSplitEntrys);
        //不拆分的非主产品分录id
        Set<Long> nosplitNonmainEntryIds = OrderSplitValidateService.manftechValPass(mftorderBillForPkList, manftechInfos);
        // Filled by packgeCommonInfo. It holds the raw qty, rptqty, baseqty and stockqty per
        // source entry, plus the separable quantity that checkInfo draws down row by row.
        Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap = new HashMap<Object, Map<String, BigDecimal>>(16);
        Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap = new HashMap<Object, BigDecimal>(16);
        //源生产工单非主产品的分录id
        Set<Long> srcNonMainProEntryIds = new HashSet<>(10);
        packgeCommonInfo(mftorderBillForPks, srcOrderEntryQtyMap, srcEntryfIdAndSeparableqtyMap, srcEntryIdInSplitEntrys, srcNonMainProEntryIds);
        // Adds the split entries themselves to their non-main children, so loadf7Map holds a
        // replacement srcsplitbillseq value for both kinds of entry.
        srcNonMainProEntryIds.addAll(srcEntryIdInSplitEntrys);
        Map<Object, DynamicObject> loadf7Map = BusinessDataServiceHelper.loadFromCache("pom_mftorder_f7", "entryseq",new QFilter[]{new QFilter("id", "in", srcNonMainProEntryIds)});
        //查询库存
        DynamicObject[] stockBillCol = StockCulUtils.queryStocks(srcEntryIdInSplitEntrys);
        //生产工单分录id集合
        Set<Long> srcPomEntryIdInSplitEntrys = new HashSet<>(16);
        //委外工单分录id集合
        Set<Long> srcOmEntryIdInSplitEntrys = new HashSet<>(16);
        // Sorts source entries by split type. A type other than P or O lands in neither set, so
        // its row later finds no pushed bill and gets an error message.
        for (DynamicObject splitEntry : billEntryList) {
            long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            if ("P".equals(splitType)) {
                srcPomEntryIdInSplitEntrys.add(srcEntryId);
            } else if ("O".equals(splitType)) {
                srcOmEntryIdInSplitEntrys.add(srcEntryId);
            }
        }
        //查询下推后的数据
        List<DynamicObject> pushBills = new ArrayList<DynamicObject>(10);
        // The push runs only when rows of that type exist. Otherwise the list stays empty and
        // matching against it returns null.
        if (srcPomEntryIdInSplitEntrys.size() > 0) {
            pushBills = OrderSpliteService.pushBills(mftorderBillForPkList, srcPomEntryIdInSplitEntrys, res);
        }
        //查询下推后的委外数据
        List<DynamicObject> pushOmBills = new ArrayList<DynamicObject>(10);
        if (srcOmEntryIdInSplitEntrys.size() > 0) {
            pushOmBills = OrderSpliteService.pushOmBills(mftorderBillForPkList, srcOmEntryIdInSplitEntrys, res);
        }
        
        // Reserves all new ids before the loop; countNewEntryIdNum explains the count.
        Map<String, List<Long>> pkMap = genNewOrderPkValues(billEntryList,mftorderBillForPks);

        // Keyed by source order pk. A source order split by several rows is therefore updated
        // once, in its latest in-memory state.
        Map<Object, DynamicObject> updateMap = new HashMap<Object, DynamicObject>(16);
        Set<DynamicObject> newBillList = new HashSet<DynamicObject>(10);
        Set<DynamicObject> newOmBillList = new HashSet<DynamicObject>(10);
        //新生成的工单
        Set<DynamicObject> neworderList = new HashSet<DynamicObject>(10);
        // Maps a new order id to whether the last entry processed had its work center changed by
        // the split row.
        Map<Object, Boolean> newBillMap = new HashMap<Object, Boolean>(16);
        for (DynamicObject splitEntry : billEntryList) {
            long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            Object srcEntryIdObj = splitEntry.get("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            //要拆分的源工单
            DynamicObject mftorderBill = matchOrderBill(mftorderBillForPkList, srcEntryId, true);
            
            // Label used in messages. It is replaced by the outsourced-order label when the row's
            // type is O.
            String orderEntityName = ResManager.loadKDString("生产工单","MyTaskSplitOrder_12", "bd-mpdm-business");
            //下推的单据
            DynamicObject pushmftorderBill = null;
            if ("P".equals(splitType)) {
                // Pushed bills are matched through each entry's srcsplitbillseq, which points back
                // to the source entry.
                pushmftorderBill = matchOrderBill(pushBills, srcEntryId, false);
            } else if ("O".equals(splitType)) {
                pushmftorderBill = matchOrderBill(pushOmBills, srcEntryId, false);
                orderEntityName = ResManager.loadKDString("委外工单","MyTaskSplitOrder_13", "bd-mpdm-business");
            }
            if (null == pushmftorderBill) {
                // Records that no pushed bill matched. Because the row's message is then
                // non-blank, checkInfo returns false once it reaches the row's source entry, so no
                // order is built from it.
                dealErrorResult(splitEntry, res, String.format(
                        ResManager.loadKDString("拆分分录第%1$s行执行下推时不符合条件，拆分失败。",
                                "MyTaskSplitOrder_5", "bd-mpdm-business"),
                        splitEntry.get("seq")));
            }
            // 源单校验及创建新生产工单
            if (null != mftorderBill && checkInfo(mftorderBill, mftentryPkvalus, mftentryOmPkvalus, orderEntryIdsInUnAuditXmftorderBill, orderEntryIdsInUnAuditXmftstockBill, res, splitEntry, srcEntryfIdAndSeparableqtyMap, actSplitQtyMap, stockBillCol,transferMap, techBillcol)) {
                // Works on a clone, so several rows on the same source entry can each shape their
                // own order from the one pushed bill.
                DynamicObject mftorderBillForNew = (DynamicObject) OrmUtils.clone(pushmftorderBill, true, true);
                // Draws head and entry ids from pkMap and records split reasons in splitMap. The
                // clone keeps only the entries that belong to this row.
                DynamicObject newMftOrderBill = createNewMftOrder(mftorderBillForNew, srcEntryId, splitEntry, nonMainProSameSrcOrderEntrySplitQtyMap, pkMap,loadf7Map, srcOrderEntryQtyMap, mftorderBill, splitMap, nosplitNonmainEntryIds, newBillMap);
                // May reject the row and restore the source quantities, which is why the row's
                // message is checked again right after.
                updateSrcMftOrder(mftorderBill, res, splitEntry, newMftOrderBill, actSplitQtyMap);
                // Only rows still without a message are collected. An order built for a rejected
                // row is dropped here and never saved.
                if (StringUtils.isBlank(res.get(splitEntry))) {
                    neworderList.add(newMftOrderBill);
                    // Keyed by pk, so repeated splits of one source order keep a single entry
                    // pointing at the same mutated object.
                    updateMap.put(mftorderBill.getPkValue(), mftorderBill);
                
                    // The entity name of the pushed clone decides which save batch the order
                    // joins.
                    if (newMftOrderBill.getDataEntityType().getName().equals("pom_mftorder")) {
                        newBillList.add(newMftOrderBill);
                    } else if (newMftOrderBill.getDataEntityType().getName().equals("om_mftorder")) {
                        newOmBillList.add(newMftOrderBill);
                    }
                    
                    // Records the source-to-new links used by the stock, technics and log steps
                    // after saving.
                    packageArgsForNextStep(srcEntryIdObj, newMftOrderBill, mftorderBill);
                    if(StringUtils.isNotBlank(pageCacheOption)){
                        // The message is blank at this point, so this writes the success text
                        // rather than appending to an error. The picking check that follows may
                        // still add to it.
                        dealErrorResult(splitEntry, res,String.format(
                                ResManager.loadKDString("单据编号为%1$s的%2$s，生成成功。",
                                        "MyTaskSplitOrder_14", "bd-mpdm-business"),
                                newMftOrderBill.getString("billno"),orderEntityName));
                        //校验投料、转移
                        OrderSplitHelper.validPickingPaires(res, splitEntry, mftorderBill);
                    }
                }
                
                // Both branches count the row. With 4 rows the values written are 0, 25, 50 and
                // 75, and doTask writes 100 at the end.
                indexInt++;
                if(StringUtils.isNotBlank(pageCacheOption)){
                    PageCache pageCache = new PageCache(pageCacheOption);
                    pageCache.put("opProgressPro", String.valueOf(((indexInt - 1)*100)/numInt));
                }
                
                // A stop request ends the method here, before any save. No new order from this
                // batch is stored and no source order is changed.
                if(OrderSpliteService.isStop(pageCacheOption)){
                    return ;
                }
            }else{
                indexInt++;
                if(StringUtils.isNotBlank(pageCacheOption)){
                    PageCache pageCache = new PageCache(pageCacheOption);
                    pageCache.put("opProgressPro", String.valueOf(((indexInt - 1)*100)/numInt));
                }
                
                if(OrderSpliteService.isStop(pageCacheOption)){
                    return ;
                }
            }
            
        }
        // 设置生产版本（计划订单场景下）
        if (StringUtils.equals("mps_scheduleplan", dispatchSource)) {
            // For the scheduling-plan source, an extra pass runs before the general one below,
            // which runs for every source.
            setManuVersion(newBillList, neworderList, newBillMap);
        }
        // 设置生产版本
        setManuVersion(newBillList, neworderList, newBillMap);

        // requiresNew opens a transaction of its own for the new orders. It commits when this
        // block closes, before the source orders are touched.
        try (TXHandle tx = TX.requiresNew("splitOrder-save")) {
          try {
            logger.info("MyTaskSplitOrder：newBillList size:" + newBillList.size());
            logger.info("MyTaskSplitOrder：newOmBillList size:" + newOmBillList.size());
            if (newBillList.size() > 0){
                for (DynamicObject newOrder : newBillList) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    // Renumbers seq from 1 after entries were removed in createNewMftOrder. Only
                    // production orders also get their unreported quantity recomputed here.
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", i + 1);
                        // 计算拆分单分录未报工数量
                        updateUnReportQty(entry);
                    }
                } 
                SaveServiceHelper.save(newBillList.toArray(new DynamicObject[newBillList.size()]));
                logger.info("MyTaskSplitOrder：工单保存");
            }
            if (newOmBillList.size() > 0){
                // 重置分录序号（委外拆分）
                for (DynamicObject newOrder : newOmBillList) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", i + 1);
                    }

                }
                SaveServiceHelper.save(newOmBillList.toArray(new DynamicObject[newOmBillList.size()]));
                logger.info("MyTaskSplitOrder：委外工单保存");
            }
          } catch (Exception e) {
            // Rolls back, then rethrows. The exception leaves dealData, so the source update and
            // the second transaction never start.
            tx.markRollback();
            throw e;
          }
        }
        
        // Cleared only in the catch below. The finally block reads it to delete the already
        // committed new orders when the second phase fails.
        boolean issucess = true;
        
        // A second, independent transaction for source updates, stock, technics and the log. Its
        // rollback cannot undo the first transaction, hence the deletes in finally.
        TXHandle tx1 = TX.requiresNew("splitOrder-genstock-technics");
        try {
            Collection<DynamicObject> valueCollection = updateMap.values();
            List<DynamicObject> updateBillList = new ArrayList<DynamicObject>(valueCollection);
            // Source orders changed by successful rows are written with their recalculated
            // quantities and end-work marks.
            if (updateBillList.size() > 0){
                updateOrderBills(updateBillList);
            }
            if (orderEntryIds.size() > 0){
                // Takes the entry type from the first loaded source order's first entry and clears
                // that type's entity cache. Nothing is cleared when that order has no entries.
                DynamicObjectCollection entryEntity = mftorderBillForPks[0].getDynamicObjectCollection("treeentryentity");
                if (!entryEntity.isEmpty()){
                    IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                    cacheManager.removeByDt();
                }
                
              // 产生需求子表
                if (StringUtils.equals("mps_scheduleplan", dispatchSource)) {// 计划订单时调用
                    // Both the Mps and the plain variants read the maps filled by
                    // packageArgsForNextStep during the row loop.
                    StockCulUtils.generateStockByOrderMps(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap,manftechInfos);
                    OrderSplitTechnicsHelper.orderSpiltTechnicsBillMps(orderEntryIds, newOrderEntryMap, newOrderMap, orderEntryMap, oldOrderMap);
                } else {
                    StockCulUtils.generateStockByOrder(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap,manftechInfos);
                    OrderSplitTechnicsHelper.orderSpiltTechnicsBill(orderEntryIds, newOrderEntryMap, newOrderMap, orderEntryMap, oldOrderMap);
                }
              // 写入拆分日志
                StockCulUtils.splitLog(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap, splitMap);
            }
        }catch(Exception e1){
            tx1.markRollback();
            issucess = false;
            throw e1;
        }finally {
            tx1.close();
            if (!issucess) {
                // 失败回滚时，把新单据删除
                logger.error("MyTaskSplitOrder：工单回滚");
                // The delete option turns off the permission check and suppresses warnings and
                // interactive prompts, so the delete runs without a user.
                OperateOption create = OperateOption.create();
                create.setVariableValue("ishasright", "false");// 去掉单据操作权限验证
                create.setVariableValue("ignorewarn", "true");
                create.setVariableValue("ignoreinteraction", "true");
                if (newBillList.size() > 0){
                    // The delete result is only logged. A failed delete leaves the new orders in
                    // place, and the exception from the second phase still propagates.
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("delete","pom_mftorder",newBillList.toArray(new DynamicObject[newBillList.size()]),create);
                    logger.info("MyTaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                    // 如果提交异常，日志记录
                    if (!executeOperate.isSuccess()) {
                        logger.error(
                                String.format(ResManager.loadKDString("回滚工单异常：%1$s", "MyTaskSplitOrder_15",
                                        "bd-mpdm-business"), OrderOpUtils.getErrDetail(executeOperate)));
                    }
                }
                if (newOmBillList.size() > 0
                        ) {
                    logger.info("MyTaskSplitOrder：newOmBillList size: " + newOmBillList.size());
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("delete","om_mftorder", newOmBillList.toArray(new DynamicObject[newOmBillList.size()]),create);
                    logger.info("MyTaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                    // 如果提交异常，日志记录
                    if (!executeOperate.isSuccess()) {
                        logger.error(
                                String.format(ResManager.loadKDString("回滚工单异常：%1$s", "MyTaskSplitOrder_15",
                                        "bd-mpdm-business"), OrderOpUtils.getErrDetail(executeOperate)));
                    }
                }
            }
        }

        // Runs only after both transactions have finished without an exception, so any earlier
        // throw skips both events.
        if(!orderEntryIdsForUpdate.isEmpty() && !orderIdsForUpdate.isEmpty()) {
            Map<String,Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIdsForUpdate);
            calparam.put("orderids",orderIdsForUpdate);
            calparam.put("operate","audit");
            calparam.put("iscloseorder","0");
            calparam.put("modetype", "1");
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial",jsonString);
        }
        
        // Reallocation event sent with the same source entry ids. Unlike the event above, it
        // carries no order ids.
        if(!orderEntryIdsForUpdate.isEmpty()) {
           //预占库存重分配
            Map<String,Object> calparam = new HashMap<>();
            calparam.put("orderentryids",orderEntryIdsForUpdate);
            String jsonString = JSON.toJSONString(calparam);
            
            EventServiceHelper.triggerEventSubscribe("orderSplitExpand",jsonString);
        }
        
     // 通知MRP算料，不影响界面返回
        ThreadPools.executeOnce("MyTaskSplitOrder_Operate", () -> {
            try {
                // MRP is told only about new production orders, on a separate thread, and may run
                // after dealData has returned. Errors are logged and never reach the caller.
                DispatchServiceHelper.invokeBizService("mmc", "mrp", "INetChangeSynService",
                        "synSplitManuFactureOrderRecords", new Object[] {newBillList.toArray(new DynamicObject[0])});
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        });
    }
    
    /**
     * 设置生产版本
     * 
     * @param newBillList
     * @param neworderList
     * @param newBillMap
     */
    private void setManuVersion(Set<DynamicObject> newBillList, Set<DynamicObject> neworderList,
            Map<Object, Boolean> newBillMap) {
        // ※※ 给生产版本页签赋值
        Set<DynamicObject> saveBills = new HashSet<DynamicObject>(newBillList.size());
        // Plan-scope switch from the planning service. When it is on, every new order qualifies
        // regardless of its transaction type.
        boolean isEnablePlanScope = (boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanScopeService", "isEnablePlanScope");
        if (neworderList.size() > 0) {
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                // ※※ 判断单据类型是否启用版本管理
                // ※※注意别和源单的判断混淆了--针对所有单据不分源单，受跟随相关控制
                if (transactiontype.getBoolean("versionreq") || isEnablePlanScope) {
                    saveBills.add(newOrder);
                } else
                    continue;
            }
        }
        // ※※ 拆分后的单据才做生产版本的处理
        Map<Long, Long> filterManuVersion = getManuVersionData(saveBills);

        // If no entry gets a version, entries are left as built. The clearing below happens only
        // when the map has at least one match.
        if (filterManuVersion.size() > 0) {
            Map<Object, DynamicObject> manuversions =
                    MsManuVersionQueryHelper.getDataCacheBySet(new HashSet<Object>(filterManuVersion.values()));
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                // ※※ 判断单据类型是否启用版本管理
                // ※※注意别和源单的判断混淆了--针对所有单据不分源单，受跟随相关控制
                if (!transactiontype.getBoolean("versionreq") && !isEnablePlanScope) {
                    // ※※ 如果业务类型未启用，此处不必处理
                    continue;
                }
                DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entry = entrys.get(i);
                    // The map is keyed by new entry id. A missing or zero version falls through to
                    // clearing.
                    Long manuVersionId = filterManuVersion.get(entry.getLong("id"));
                    if (manuVersionId != null && !manuVersionId.equals(0L)) {
                        DynamicObject manuVersion = manuversions.get(manuVersionId);
                        entry.set("manuversion", manuVersion);
                        if (manuVersion != null) {
                            // Scheduler, BOM and route come from the matched version, replacing
                            // what the pushed copy carried.
                            entry.set("scheduler", manuVersion.get("person")); // 带出操作员
                            entry.set("bomid", manuVersion.get("bom")); // 带出主生产BOM
                            entry.set("processroute", manuVersion.get("processroute")); // 带出工艺路线
                            continue;
                        }
                    }
                    // 未匹配到生产版本时清空相关字段
                    entry.set("manuversion", null);
                    // Clears the version and the three fields derived from it, so an entry never
                    // keeps a BOM or route from a version that was not selected.
                    entry.set("scheduler", null);
                    entry.set("bomid", null);
                    entry.set("processroute", null);
                }
            }
        }
    }
    
    /**
     * 读取生产版本信息
     * 
     * @param saveBills
     * @return
     */
    private Map<Long, Long> getManuVersionData(Set<DynamicObject> saveBills) {
        // Builds one parameter map per entry of every qualifying order. The order's org and each
        // entry's material and materielmasterid must be set.
        List<Map<String, Object>> params = new ArrayList<Map<String, Object>>(16);
        for (DynamicObject order : saveBills) {
            Long orgId = order.getDynamicObject("org").getLong("id");// 业务组织
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entrys.size(); i++) {
                Map<String, Object> paramMap = new HashMap<String, Object>(16);
                paramMap.put("bizorg", orgId);
                DynamicObject entry = entrys.get(i);
                Object materialInfoId = entry.getDynamicObject("material").getPkValue();// 物料版本
                paramMap.put("materialInfo", materialInfoId);
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();// 物料
                paramMap.put("material", materialId);
                entry.getDate("expendbomtime");
                // bomdate is the time of this call.
                paramMap.put("bomdate", new Date());
                BigDecimal qtyDec = entry.getBigDecimal("baseqty");// 生产数量
                paramMap.put("qty", qtyDec);
                DynamicObject workCenterDyn = entry.getDynamicObject("workcenter");// 工作中心
                if (workCenterDyn != null) {
                    paramMap.put("workcenter", workCenterDyn.getPkValue());
                }
                DynamicObject configureDyn = entry.getDynamicObject("configuredcode");// 配置特征
                if (configureDyn != null) {
                    paramMap.put("configure", configureDyn.getPkValue());
                }
                DynamicObject auxPropertyDyn = entry.getDynamicObject("auxproperty");// 辅助属性
                if (auxPropertyDyn != null) {
                    paramMap.put("auxproperty", auxPropertyDyn.getPkValue());
                }
                // 初始化扩展插件
                PluginProxy<IAutoSetManuVersionParamEntryExt> newExtPlugin =
                        AutoSetManuVersionParamEntryHelper.genExtPluginxy();
                if (newExtPlugin != null) {
                    // 接口方法
                    newExtPlugin.callReplace(ext -> {
                        IAutoSetManuVersionParamEntryExt extension = (IAutoSetManuVersionParamEntryExt)ext;
                        extension.setFilterManuVersionEntryParam(paramMap, entry);
                        return null;
                    });
                }
                params.add(paramMap);
            }
        }

        Map<Object, Map<Object, Set<DynamicObject>>> versionMap = new HashMap<>(16);
        if (params != null && params.size() > 0) {
            // A single batch call for all entries. The result maps org id to material master id to
            // candidate versions.
            versionMap = (Map<Object, Map<Object, Set<DynamicObject>>>)DispatchServiceHelper.invokeBizService("bd",
                    "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[] {params});
        }

        Map<Long, Long> filterManuVersion = new HashMap<Long, Long>(16);
        for (DynamicObject order : saveBills) {
            // 算法返回适用的生产版本
            long bizeOrg = order.getDynamicObject("org").getLong("id");
            // An empty result means no order gets a version.
            if (versionMap.size() == 0)
                continue;
            Map<Object, Set<DynamicObject>> versionResMap = versionMap.get(bizeOrg);
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();
                Set<DynamicObject> versions = versionResMap.get(materialId);
                // 此处仅取第一个作为生产版本
                if (versions != null && versions.size() > 0) {
                    // When several versions apply, takes the first one in the set's iteration
                    // order.
                    DynamicObject version = (DynamicObject)versions.toArray()[0];
                    filterManuVersion.put(entry.getLong("id"), version.getLong("id"));
                }
            }
        }
        return filterManuVersion;
    }

    /**
     * Reserves ids for both entity types up front and files them under pkPomValues and pkOmValues
     * for getPkValue.
     */
    private Map<String, List<Long>> genNewOrderPkValues(List<DynamicObject> billEntryList,DynamicObject[] mftorderBillForPks) {
        //计算需要生产的pom_mftorder新分录的pkvalue数量
        int newPomEntryNum = countNewEntryIdNum("P",billEntryList,mftorderBillForPks);
        //计算需要生产的om_mftorder新分录的pkvalue数量
        int newOmEntryNum = countNewEntryIdNum("O",billEntryList,mftorderBillForPks);
        List<Long> pkPomValues = genPkValues(newPomEntryNum, "pom_mftorder");
        List<Long> pkOmValues = genPkValues(newOmEntryNum, "om_mftorder");
        
        Map<String,List<Long>> pkMap = new HashMap<>(16);
        pkMap.put("pkPomValues", pkPomValues);
        pkMap.put("pkOmValues", pkOmValues);
        return pkMap;
    }
    
    /**
     * 获取新增单据的pkValue
     * @param orderType
     * @param pkMap
     * @return
     */
    private Long getPkValue(String orderType,Map<String,List<Long>> pkMap){
        // Hands out the next id from the pool matching the order's entity name. Any other name
        // returns 0 without moving a counter. The pool must hold enough ids for every call;
        // countNewEntryIdNum sizes it.
        long pkvalue = 0L;
        if ("pom_mftorder".equals(orderType)) {
            pkvalue = pkMap.get("pkPomValues").get(pkValuePomConner);
            pkValuePomConner++;
        } else if ("om_mftorder".equals(orderType)) {
            pkvalue = pkMap.get("pkOmValues").get(pkValueOmConner);
            pkValueOmConner++;
        }
        return pkvalue;
    }
    
    /**
     * 修改原工单
     * @param updateBillList
     */
    private void updateOrderBills(List<DynamicObject> updateBillList){
        // 查询生产入库单
        DataSet prblentryDataSet = null;
        // 完工时间赋值用
        Map<Long, Date> inBillAuditDateMap = new HashMap<>(16);
        // Looks up audited manufacturing inbound bills for the entries that reached end-work. Rows
        // come ordered by auditdate, so the latest audit date per entry overwrites earlier ones in
        // the map.
        try {
            QFilter prblentryFilter = new QFilter("billentry.manuentryid", "in", orderEntryIdsForUpdateEndWorkTime);
            prblentryFilter.and(new QFilter("billstatus", "=", "C"));// 单据已审核
            String prblentryFieldsStr = "billentry.manuentryid,auditdate";
            prblentryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "im_mdc_mftmanuinbill", prblentryFieldsStr,
                    prblentryFilter.toArray(), "auditdate");
            while (prblentryDataSet.hasNext()) {
                Row row = prblentryDataSet.next();
                inBillAuditDateMap.put(row.getLong("billentry.manuentryid"), row.getDate("auditdate"));
            }
        } finally {
            // The data set is closed even if the query or the iteration throws.
            if (null != prblentryDataSet) {
                prblentryDataSet.close();
            }
        }
        
        for (DynamicObject orderBill : updateBillList) {
            DynamicObjectCollection entrys = orderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                long entryId = Long.parseLong(entry.getPkValue().toString());
                // Only entries flagged in updateSrcMftOrder get end-work status. An entry without
                // an audited inbound bill gets a null endworktime.
                if (orderEntryIdsForUpdateEndWorkTime.contains(entryId)) {
                    entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                    //完工时间取对应生产入库单的审核日期
                    entry.set("endworktime", inBillAuditDateMap.get(entryId));
                }
                // Unreported quantity is recomputed for every entry of an updated source order,
                // not only the split ones.
                updateUnReportQty(entry);
            }
        }
        
        // update writes the existing orders in place; new orders go through save instead.
        SaveServiceHelper.update(updateBillList.toArray(new DynamicObject[0]));
    }

    /**
     * 更新未报工数量
     * 
     * @param entry
     */
    private void updateUnReportQty(DynamicObject entry) {
        // 未报工数=数量-已报工数量+返修数量，小于0时取0
        BigDecimal qty = entry.getBigDecimal("qty");
        // Worked case: qty 100, reportqty 30 and repairqty 5 give 75. qty 10 with reportqty 12
        // gives -2, stored as 0. Null reported or repair values count as zero; qty must not be
        // null.
        BigDecimal reportQty =
                entry.get("reportqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("reportqty");
        BigDecimal repairQty =
                entry.get("repairqty") == null ? BigDecimal.ZERO : entry.getBigDecimal("repairqty");
        BigDecimal unReportQty = qty.subtract(reportQty).add(repairQty);
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        entry.set("unreportqty", unReportQty);
    }

    /**
     * For each loaded source entry, records its raw quantities and its separable quantity, and
     * collects the non-main children of split entries.
     */
    private void packgeCommonInfo(DynamicObject[] mftorderBillForPks,
            Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap,
            Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap,Set<Long> srcEntryIdInSplitEntrys,
            Set<Long> srcNonMainProEntryIds) {
        for (DynamicObject mftorderBill : mftorderBillForPks) {
            DynamicObjectCollection mftorderBillEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderBillEntry : mftorderBillEntrys) {
                DynamicObject unit = mftorderBillEntry.getDynamicObject("unit");//分录单位
                DynamicObject baseUnit = mftorderBillEntry.getDynamicObject("baseunit");//分录基本单位
                DynamicObject material = mftorderBillEntry.getDynamicObject("material");//物料版本
                if(null != material){
                    material = material.getDynamicObject("masterid");
                }
                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");//数量
                BigDecimal rptqty = mftorderBillEntry.getBigDecimal("rptqty");//累计报工完工数量
                BigDecimal baseQty = mftorderBillEntry.getBigDecimal("baseqty");//基本数量
                BigDecimal stockBaseQty = mftorderBillEntry.getBigDecimal("stockqty");//入库基本数量
                // Separable quantity is the smaller of the unreported quantity and the
                // not-yet-stocked quantity converted from base unit to entry unit, floored at
                // zero. Example: qty 100 and rptqty 20 give 80; baseqty 100 and stockqty 50 at a
                // 1:1 conversion give 50; separable is 50.
                BigDecimal rptMin = qty.subtract(rptqty);
                BigDecimal stockMin = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty.subtract(stockBaseQty), unit);
                logger.info(String.format("rptMin:%s,stockMin:%s,material,%s,baseUnit:%s,unit:%s,baseQty:%s,stockBaseQty:%s", rptMin, stockMin,material==null?"":material.getPkValue().toString(),baseUnit==null?"":baseUnit.getPkValue().toString(),unit==null?"":unit.getPkValue().toString(), baseQty, stockBaseQty));
                BigDecimal quantitySplitQty = rptMin.min(stockMin);//可拆分量
                quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;
                Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(16);
                qtyMap.put("qty", mftorderBillEntry.getBigDecimal("qty"));
                qtyMap.put("rptqty", mftorderBillEntry.getBigDecimal("rptqty"));
                qtyMap.put("baseqty", mftorderBillEntry.getBigDecimal("baseqty"));
                qtyMap.put("stockqty", mftorderBillEntry.getBigDecimal("stockqty"));
                srcOrderEntryQtyMap.put(mftorderBillEntry.getPkValue(), qtyMap);
                
                srcEntryfIdAndSeparableqtyMap.put(mftorderBillEntry.getPkValue(), quantitySplitQty);
                logger.info(String.format("PkValue:%s,quantitySplitQty:%s", mftorderBillEntry.getPkValue().toString(), quantitySplitQty));
              //源生产工单非主产品的分录id
                long entryPid = mftorderBillEntry.getLong("pid");
                // Entries whose pid is one of the split entries are their non-main children, and
                // they need F7 values too.
                if(null != mftorderBillEntry && srcEntryIdInSplitEntrys.contains(entryPid)){
                    srcNonMainProEntryIds.add(mftorderBillEntry.getLong("id"));
                }
            }
        }

    }
    
    /**
     * 获取对应的单据数据
     * @param mftorderBillForPks
     * @param srcEntryId
     * @param matchIdFlag
     * @return
     */
    private DynamicObject matchOrderBill(List<DynamicObject> mftorderBillForPks, Long srcEntryId, boolean matchIdFlag){
        // With matchIdFlag true, an entry matches on its own id. With false, it matches on
        // srcsplitbillseq when set, which links pushed entries to their source. The break leaves
        // only the entry loop, so the last matching order in the list is returned, or null when
        // none matches.
        DynamicObject mftorderBill = null;
        for (DynamicObject mftorderBillForPk : mftorderBillForPks) {
            if(null == mftorderBillForPk){
                continue;
            }
            DynamicObjectCollection mftorderBillForPkEntrys = mftorderBillForPk.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject mftorderBillForPkEntry : mftorderBillForPkEntrys){
                Long mftorderBillForPkEntryId = mftorderBillForPkEntry.getLong("id");
                if (!matchIdFlag){
                    DynamicObject srcsplitbillseq = mftorderBillForPkEntry.getDynamicObject("srcsplitbillseq");
                    if(null != srcsplitbillseq){
                        mftorderBillForPkEntryId = srcsplitbillseq.getLong("id");
                    }
                }
                if(srcEntryId.equals(mftorderBillForPkEntryId)){
                    mftorderBill =  mftorderBillForPk;
                    break;
                }
            }
        }
        return mftorderBill;
    }
    
    /**
     * 封装信息
     * @param srcEntryIdObj
     * @param newMftOrderBill
     * @param mftorderBill
     */
    private void packageArgsForNextStep(Object srcEntryIdObj,DynamicObject newMftOrderBill,DynamicObject mftorderBill){
        // Files one created order under the split row's source entry and under each non-main
        // source entry it came from, for the stock, technics and log steps.
        orderEntryIds.add(srcEntryIdObj);
        List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(srcEntryIdObj);
        if(null == newOrderEntryList){
            newOrderEntryList = new ArrayList<DynamicObject>(10);
        }
        DynamicObjectCollection newOrderEntrys = newMftOrderBill.getDynamicObjectCollection("treeentryentity");
        for(DynamicObject newOrderEntry : newOrderEntrys){
            if(null != newOrderEntry){
                Object newEntryId = newOrderEntry.getPkValue();
                String newMftOrderEntryProducttype = newOrderEntry.getString("producttype");
                // Main-product entries join the split row's own list. Other entries are grouped by
                // their source entry through srcsplitbillseq.
                if(StringUtils.equals("C", newMftOrderEntryProducttype)){
                    newOrderEntryList.add(newOrderEntry);
                }else{
                    DynamicObject srcsplitbillseqObj = newOrderEntry.getDynamicObject("srcsplitbillseq");
                    if(null != srcsplitbillseqObj){
                        List<DynamicObject> nonMainEntryList = newOrderEntryMap.get(srcsplitbillseqObj.get("id"));
                        // The first time a non-main source entry appears, it is also registered in
                        // orderEntryIds and mapped to the source order.
                        if(null == nonMainEntryList){
                            nonMainEntryList = new ArrayList<DynamicObject>(10);
                            orderEntryIds.add(srcsplitbillseqObj.get("id"));
                            oldOrderMap.put(srcsplitbillseqObj.get("id"), mftorderBill);
                        }
                        nonMainEntryList.add(newOrderEntry);
                        newOrderEntryMap.put(srcsplitbillseqObj.get("id"), nonMainEntryList);
                    }
                }
                newOrderMap.put(newEntryId, newMftOrderBill);
            }
        }
        // Written back so that later rows on the same source entry append to this list instead of
        // replacing it.
        newOrderEntryMap.put(srcEntryIdObj, newOrderEntryList);
        
        DynamicObjectCollection oldOrderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
        for(DynamicObject oldOrderEntry : oldOrderEntrys){
            if(null != oldOrderEntry){
                // Records the source main-product entry for technics generation; other entry types
                // are not kept here.
                if(srcEntryIdObj.equals(oldOrderEntry.getPkValue())){
                    if(StringUtils.equals("C", oldOrderEntry.getString("producttype"))){
                        orderEntryMap.put(srcEntryIdObj, oldOrderEntry);
                    }
                }
            }
        }
        
        oldOrderMap.put(srcEntryIdObj, mftorderBill);
    }
    
    
    /**
     * ORM generates size long ids for the entity's treeentryentity, and the array is wrapped as a
     * List.
     */
    private List<Long> genPkValues(int size,String entityName ){
        ORM orm = ORM.create();
        long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", size);
        return Longs.asList(genLongIds);
    }
    
    /**
     * For each row of the given type, counts the source entries that are the split entry or its
     * children, then adds one per row of any type for order head ids. Example: two P rows, each on
     * an entry with two children, give 3 + 3 + 2 = 8. With no rows the count is 0.
     */
    private int countNewEntryIdNum(String splitType,List<DynamicObject> billEntryList, DynamicObject[] mftorderBillForPks){
        int result = 0;
        if(null != billEntryList && billEntryList.size() > 0){
            for(DynamicObject billEntry : billEntryList){
                Long srcEntryId = billEntry.getLong("splitmftorderentryid");
                String entrySplitType = billEntry.getString("splittype");
                if(null != srcEntryId && splitType.equals(entrySplitType)){
                    //查询源生产工单中所有为srcEntryId的entryid
                    for(DynamicObject mftorderBill : mftorderBillForPks){
                        if(null != mftorderBill){
                            DynamicObjectCollection entrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                            for(DynamicObject entry : entrys){
                                if(null != entry){
                                    Long entryId = entry.getLong("id");
                                    Long entryPId = entry.getLong("pid");
                                    if(entryId.equals(srcEntryId) || srcEntryId.equals(entryPId)){
                                        result++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            result += billEntryList.size();
        }
        return result;
    }
    
    /**
     * 校验数据
     * @param mftorderBill
     * @param splitEntry
     * @return
     */
    private boolean checkInfo(DynamicObject mftorderBill, Set<Long> mftentryPkvalus,Set<Long> mftentryOmPkvalus,
            Set<Long> orderEntryIdsInUnAuditXmftorderBill, Set<Long> orderEntryIdsInUnAuditXmftstockBill,
            Map<DynamicObject, String> res, DynamicObject splitEntry, Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap, 
            Map<Long, BigDecimal> actSplitQtyMap,
            DynamicObject[] stockBillCol,Map<Long, BigDecimal> transferMap,DynamicObject[] techBillcol) {
        // Runs every check on the row's source entry and appends each failure to the row's
        // message. Returns false when the message is non-blank afterwards, and true when the entry
        // is not found in the order.
        boolean result = Boolean.TRUE;
        if(null != mftorderBill && null != splitEntry){
            Long orderEntryId = splitEntry.getLong("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
                DynamicObjectCollection mftorderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
                for(DynamicObject mftorderEntry : mftorderEntrys){
                    if(null != mftorderEntry){
                        Long entryId = mftorderEntry.getLong("id");
                        if(orderEntryId.equals(entryId)){
                            //校验分录状态是否为关闭等状态
                            String allSplitInfo = OrderSplitValidateService.checkAllSplitInfo(mftorderEntry,actSplitQtyMap,
                                    (mftorderBill.getDynamicObjectType().getDisplayName().getLocaleValue()));
                            if(StringUtils.isNotBlank(allSplitInfo)){
                                dealErrorResult(splitEntry, res,allSplitInfo);
                            }
                            String dispatchSource = this.getDispatchSource();
                            // The plan-status check applies only when the split comes from the
                            // scheduling plan.
                            if(StringUtils.equals("mps_scheduleplan", dispatchSource)){
                                String planStatusInfo = OrderSplitValidateService.checkOrderPlanStatus(mftorderBill,mftorderEntry,splitEntry);
                                if(StringUtils.isNotBlank(planStatusInfo)){
                                    dealErrorResult(splitEntry, res,planStatusInfo);
                                }
                            }
                            
                            //校验是否存在未审核的委外消耗单
                            String uncheckedXmftorderInfo = OrderSplitValidateService.checkUnAuditXmftorderInfo(mftorderEntry, orderEntryIdsInUnAuditXmftorderBill);
                            if(StringUtils.isNotBlank(uncheckedXmftorderInfo)){
                                dealErrorResult(splitEntry, res, uncheckedXmftorderInfo);
                            }
                            //校验是否存在未审核的委外领料单
                            String uncheckedXmftstockInfo = OrderSplitValidateService.checkUnAuditXmftstockInfo(mftorderEntry, orderEntryIdsInUnAuditXmftstockBill);
                            if(StringUtils.isNotBlank(uncheckedXmftstockInfo)){
                                dealErrorResult(splitEntry, res, uncheckedXmftstockInfo);
                            }
                            String checkSfcMaInfo = "";
                            // The pushed-technics check differs by split type; other types skip
                            // it.
                            if("P".equals(splitType)){
                                checkSfcMaInfo = OrderSplitValidateService.checkSfcMaInfo(mftorderEntry, mftentryPkvalus);
                            }else if ("O".equals(splitType)){
                                checkSfcMaInfo = OrderSplitValidateService.checkSfcOmMaInfo(mftorderEntry, mftentryOmPkvalus);
                            }
                            if(StringUtils.isNotBlank(checkSfcMaInfo)){
                                dealErrorResult(splitEntry, res, checkSfcMaInfo);
                            }
                            String checkOrderEntrysStatus = OrderSplitValidateService.checkOrderEntrysStatus(mftorderEntry);
                            if(StringUtils.isNotBlank(checkOrderEntrysStatus)){
                                dealErrorResult(splitEntry, res, checkOrderEntrysStatus);
                            }
                            //校验分录数量
                            DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol,orderEntryId);
                            String opName = ResManager.loadKDString("拆分工单","MyTaskSplitOrder_10", "bd-mpdm-business");
                            String checkOrderEntryQty = OrderSplitValidateService.checkOrderEntryQtyNew(mftorderEntry,mftorderBill,transferMap, techBill, opName);
                            if(StringUtils.isNotBlank(checkOrderEntryQty)){
                                String info = String.format(ResManager.loadKDString("拆分工单的生产工单分录行%1$s","MyTaskSplitOrder_11", "bd-mpdm-business"), checkOrderEntryQty);
                                dealErrorResult(splitEntry, res, info);
                            }
                            //校验可拆分数量
                            BigDecimal splitQty = splitEntry.getBigDecimal("splitqty");
                            // Separable quantity is a budget shared by rows on the same entry:
                            // with 50 available, a first row of 30 leaves 20 and a second row of
                            // 30 fails. A row that fails any earlier check does not draw it down.
                            BigDecimal separableqty = srcEntryfIdAndSeparableqtyMap.get(mftorderEntry.getPkValue());
                            //拆分数量大于可拆分数量，不予拆分
                            if(separableqty.compareTo(splitQty) < 0){
                                logger.info(String.format("PkValue:%s,separableqty:%s,splitQty:%s", mftorderEntry.getPkValue().toString(), separableqty, splitQty));
                                dealErrorResult(splitEntry, res, String.format(ResManager.loadKDString("拆分分录第%1$s行拆分数量不满足可拆分数量，拆分失败。", "MyTaskSplitOrder_7", "bd-mpdm-business"),splitEntry.get("seq")));
                            }else if(StringUtils.isBlank(res.get(splitEntry))){
                                srcEntryfIdAndSeparableqtyMap.put(mftorderEntry.getPkValue(), separableqty.subtract(splitQty));
                            }
                            
                            if(StringUtils.isNotBlank(res.get(splitEntry))){
                                result = Boolean.FALSE;
                            }
                          // Entry ids are unique within an order, so checking stops at the first
                          // match.
                          break;
                        }
                    }
                }
        }
        return result;
    }
    
    /**
     * Joins messages for one row. The last character of the existing text is dropped and ';' plus
     * the new text is appended, so 'A.' and 'B' become 'A;B'. A null row is ignored.
     */
    private void dealErrorResult(DynamicObject billEntryDym, Map<DynamicObject, String> res,String errroInfo){
        if(null != billEntryDym){
            String errorInfos = res.get(billEntryDym);
            if(StringUtils.isNotBlank(errorInfos)){
                errroInfo = errorInfos.substring(0, errorInfos.length() - 1) +";"+ errroInfo;
            }
            res.put(billEntryDym, errroInfo );
        }
    }
    
    /**
     * 新生产工单
     * @param mftorderBillNew
     * @param srcEntryId
     * @param splitEntry
     * @return
     */
    private DynamicObject createNewMftOrder(DynamicObject mftorderBillNew, long srcEntryId, DynamicObject splitEntry,
            Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap,Map<String, List<Long>> pkMap,
            Map<Object, DynamicObject> loadf7Map,Map<Object, Map<String, BigDecimal>> srcOrderEntryMap, DynamicObject mftorderBill, Map<Object, Map<String, Object>> splitMap, 
            Set<Long> nosplitNonmainEntryIds,Map<Object, Boolean> newBillMap) {
        //生产工单类型
        String orderType = mftorderBillNew.getDataEntityType().getName();
        // Ids of the source entries that belong to this split row, as returned for the source
        // order by matchOrderEntryIdsInOrderBill.
        List<Long> entryIds = OrderSpliteService.matchOrderEntryIdsInOrderBill(srcEntryId, mftorderBill);
        
        DynamicObjectCollection mftorderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");

        boolean isprocedure = false;
        // Outsourced orders take document type and transaction type from the split row before
        // isprocedure is read.
        if("om_mftorder".equals(orderType)){
            mftorderBillNew.set("billtype", splitEntry.get("splitbilltype"));
            mftorderBillNew.set("transactiontype", splitEntry.get("splittransactiontype"));
        }
        DynamicObject transactiontype = mftorderBillNew.getDynamicObject("transactiontype");
        if(null != transactiontype){
            isprocedure = transactiontype.getBoolean("isprocedure");
        }
        //清理不属于本次拆分的其余分录
        for(Iterator<DynamicObject> it = mftorderBillEntrys.iterator(); it.hasNext();){
            DynamicObject mftorderBillEntry = it.next();
            if(null != mftorderBillEntry){
                DynamicObject srcsplitbillseq = mftorderBillEntry.getDynamicObject("srcsplitbillseq");
                // Keeps an entry only if it came from this row's entries. For process-type
                // transactions it must also not come from a non-main entry marked as not split.
                // Kept entries get the F7 form of their source link.
                if (null != srcsplitbillseq && entryIds.contains(srcsplitbillseq.getLong("id")) &&
                        !(isprocedure && nosplitNonmainEntryIds.contains(srcsplitbillseq.getLong("id"))) ) {
                    //F7属性赋值
                    if(null != loadf7Map){
                        mftorderBillEntry.set("srcsplitbillseq", loadf7Map.get(srcsplitbillseq.getLong("id")));
                    }
                } else {
                    it.remove();
                }
            }
        }
        // The head id is drawn first, then one id per entry, matching the per-row plus per-entry
        // count reserved by countNewEntryIdNum.
        long pkvalue = getPkValue(orderType, pkMap);
        pakageNewMftOrderBillHead(mftorderBillNew, pkvalue);
        long entryPkValueInMainPro = 0;
        DynamicObjectCollection newMftOrderEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject newMftOrderEntry : newMftOrderEntrys) {
            if (null != newMftOrderEntry) {
                String newMftOrderEntryProducttype = newMftOrderEntry.getString("producttype");
                //拆分规则
                Map<String,Object> splitMapTemp = new HashMap<String,Object>(16);
                // A main-product entry takes a fresh id and the split row's unit and quantities.
                if (StringUtils.equals("C", newMftOrderEntryProducttype)) {
                    entryPkValueInMainPro = getPkValue(orderType, pkMap);
                    newMftOrderEntry.set("id", entryPkValueInMainPro);
                    pakageNewMftOrderEntryMainPro(newMftOrderEntry, splitEntry);
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    splitMap.put(entryPkValueInMainPro, splitMapTemp);
                }
                if (!StringUtils.equals("C", newMftOrderEntryProducttype)) {
                    long entryPkValue = getPkValue(orderType, pkMap);
                    newMftOrderEntry.set("id", entryPkValue);
                    // A non-main entry's pid is the id of the last main-product entry assigned
                    // before it. Each main entry must therefore precede its children in the
                    // collection; before any main entry, pid is 0.
                    newMftOrderEntry.set("pid", entryPkValueInMainPro);
                    pakageNewMftOrderEntryNonMainPro(newMftOrderEntry, splitEntry, nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderEntryMap);
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    // Stored under the main entry's id, so children overwrite the same key with
                    // the same reason.
                    splitMap.put(entryPkValueInMainPro,splitMapTemp);
                }
                // Common fields run after the quantity is set, because base quantity and limits
                // derive from it.
                pakageNewMftOrderEntryCommon(newMftOrderEntry, splitEntry,srcEntryId, mftorderBillNew, newBillMap);
            }   
        }
        
        // 移除数量为0的分录
        DynamicObjectCollection newOrderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");
        for (Iterator<DynamicObject> itNew = newOrderBillEntrys.iterator(); itNew.hasNext();){
            DynamicObject mftorderBillEntry = itNew.next();
            if(null != mftorderBillEntry){
                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");
                // Entries left with zero quantity, such as children with nothing left to split,
                // are dropped. qty must be set on every entry by this point.
                if(qty.compareTo(BigDecimal.ZERO) == 0){
                    itNew.remove();
                }
            }
        }
        
        return mftorderBillNew;
    }
    
    /**
     * 赋值单据头属性
     * @param newMftOrderBill
     */
    private void pakageNewMftOrderBillHead(DynamicObject newMftOrderBill, long pkvalue){
        // The number comes from the coding rule for the order's org. Without an org, or when no
        // number is produced, the first 30 characters of a random UUID are used.
        DynamicObject org = newMftOrderBill.getDynamicObject("org");
        String billNo = "";// 编号
        if (null != org) {
            String orgId = org.getString("id");// 使用当前组织
            billNo = JsonUtils.getAutoNumber(newMftOrderBill, orgId,newMftOrderBill.getDataEntityType().getName());
        }
        if (StringUtils.isBlank(billNo)) {// 编码规则没配置，使用UUID编号
            billNo = UUID.randomUUID().toString().substring(0, 30);
        }
        
        // Id, number, status A and audit fields are reset, so the clone saves as a new, unaudited
        // order.
        newMftOrderBill.set("id",pkvalue);
        newMftOrderBill.set("billno",billNo);
        newMftOrderBill.set("billstatus","A");
        //重新set事务类型，防止数据丢失
        DynamicObject transaction = newMftOrderBill.getDynamicObject("transactiontype");
        // The transaction type is reloaded from cache by its pk and must already be set on the
        // order.
        transaction = TransactionTypeQueryHelper.getDataCacheByID(transaction.getPkValue());
        newMftOrderBill.set("transactiontype",transaction);
        newMftOrderBill.set("creator", UserServiceHelper.getCurrentUser("id"));
        newMftOrderBill.set("createtime",new Date());
        newMftOrderBill.set("modifier", UserServiceHelper.getCurrentUser("id"));
        newMftOrderBill.set("modifytime",new Date());
        newMftOrderBill.set("auditor", null);
        newMftOrderBill.set("auditdate", null);
    }
    
    /**
     * 新工单的分录赋值
     * @param newMftOrderEntry
     * @param splitEntry
     * @param newMftOrderBill
     */
    private void pakageNewMftOrderEntryCommon(DynamicObject newMftOrderEntry, DynamicObject splitEntry, long srcEntryId, DynamicObject newMftOrderBill, Map<Object, Boolean> newBillMap){
        // Derives entry quantities and limits from qty, and copies scheduling, storage and
        // organisation fields from the split row.
        BigDecimal qty = newMftOrderEntry.getBigDecimal("qty");//数量
        newMftOrderEntry.set("planqty",qty);
        Object newOrderid = newMftOrderBill.getPkValue();
        DynamicObject org = newMftOrderBill.getDynamicObject("org");//生产组织
        newMftOrderBill.getDynamicObject("transactiontype");//事务类型
        newMftOrderEntry.set("headbillno", newMftOrderBill.getString("billno"));
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");//分录单位
        DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");//分录基本单位
        DynamicObject mftmaterial = newMftOrderEntry.getDynamicObject("material");//物料版本
        if(null != mftmaterial){
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            // Base quantity converts qty from entry unit to base unit through the material master,
            // and planbaseqty mirrors it.
            BigDecimal baseQty =  BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
            newMftOrderEntry.set("baseqty",baseQty);//基本数量
            newMftOrderEntry.set("planbaseqty",baseQty);//基本数量
            //新的估计报废数量
            BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(newMftOrderEntry,org);
            newMftOrderEntry.set("estscrapqty",estscrapqty);
            //入库上限
            BigDecimal highlimit = newMftOrderEntry.getBigDecimal("rcvinhighlimit");//入库上限
            // The upper inbound limit raises base quantity by the percentage, at base unit
            // precision: baseqty 50 with 10 gives 55. The lower limit subtracts its percentage the
            // same way. The report limits do the same on qty at entry unit precision.
            BigDecimal inwarmax = baseQty.multiply(BigDecimal.ONE.add(highlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
            newMftOrderEntry.set("inwarmax",inwarmax);
            //入库下限
            BigDecimal rcvinlowlimit = newMftOrderEntry.getBigDecimal("rcvinlowlimit");//入库下限
            BigDecimal inwarmin = baseQty.multiply(BigDecimal.ONE.subtract(rcvinlowlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
            newMftOrderEntry.set("inwarmin",inwarmin);
            //报工上限
            BigDecimal repmaxrate = newMftOrderEntry.getBigDecimal("repmaxrate");//报工上限
            BigDecimal repmaxqty = qty.multiply(BigDecimal.ONE.add(repmaxrate.movePointLeft(2))).setScale(unit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
            newMftOrderEntry.set("repmaxqty",repmaxqty);
            //报工下限
            BigDecimal repminrate = newMftOrderEntry.getBigDecimal("repminrate");//报工下限
            BigDecimal repminqty = qty.multiply(BigDecimal.ONE.subtract(repminrate.movePointLeft(2))).setScale(unit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
            newMftOrderEntry.set("repminqty",repminqty);
            //质检信息
            DynamicObject qualityorg = newMftOrderEntry.getDynamicObject("qualityorg");
            long initOrgId = 0L;
            if(null != qualityorg){
                initOrgId = qualityorg.getLong("id");
            }
            // The inspection flag is looked up for the material under the quality org, or under
            // org id 0 when none is set.
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,initOrgId);
            newMftOrderEntry.set("isinspection",isinspection);
        }
        // Warehouse and location are set here and set again further down, once the fallback is
        // resolved.
        newMftOrderEntry.set("warehouse", splitEntry.getDynamicObject("warehouse"));
        newMftOrderEntry.set("location", splitEntry.getDynamicObject("location"));
        newMftOrderEntry.set("planpreparetime", splitEntry.getDate("splitplanpreparetime"));
        newMftOrderEntry.set("planbegintime", splitEntry.getDate("splitplanbegintime"));
        newMftOrderEntry.set("planendtime", splitEntry.getDate("splitplanendtime"));
        
        DynamicObject oldWorkCenter = newMftOrderEntry.getDynamicObject("workcenter");
        DynamicObject newWorkCenter = splitEntry.getDynamicObject("splitworkcenter");
        String oldWorkCenterId = (oldWorkCenter == null ? "0" :  oldWorkCenter.getPkValue().toString());
        String newWorkCenterId = (newWorkCenter == null ? "0" :  newWorkCenter.getPkValue().toString());
        // Each entry resets the flag, so the value kept for the order reflects its last entry.
        // Absent work centers compare as 0.
        newBillMap.put(newOrderid, false);
        if(!oldWorkCenterId.equals(newWorkCenterId)){
            newBillMap.put(newOrderid, true);
        }
        
        newMftOrderEntry.set("workcenter", newWorkCenter);
        // New entries start in plan status, not begun, normal, and with picking not begun,
        // regardless of the source state.
        newMftOrderEntry.set("planstatus", ManuBillPlanStatusEnum.PLAN.getValue());//计划状态
        newMftOrderEntry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());//任务状态
        newMftOrderEntry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());//业务状态
        newMftOrderEntry.set("pickstatus", ManuBillPickStatusEnum.NOBEGINWORK.getValue());//备料状态
        String ordersrcbillid = splitEntry.getString("ordersrcbillid");//分录源单分录id
        // sourceentryseq takes the split row's source bill entry id as a string.
        newMftOrderEntry.set("sourceentryseq",ordersrcbillid);
        // 获取拆分页面上的入库部门、仓库、仓位，如果未传，则继续沿用原生产工单上的信息
        DynamicObject inwarDeptInSplitEntry = splitEntry.getDynamicObject("inwardept");
        DynamicObject warehouseInSplitEntry = splitEntry.getDynamicObject("warehouse");
        DynamicObject locationInSplitEntry = splitEntry.getDynamicObject("location");
        // When the row has a source bill entry id, an empty or zero-id department, warehouse or
        // location falls back to the value already on the entry.
        if(StringUtils.isNotBlank(ordersrcbillid)){
            Long nullId = 0L;
            if(null == inwarDeptInSplitEntry || nullId.equals(inwarDeptInSplitEntry.getLong("id")) ){
                inwarDeptInSplitEntry = newMftOrderEntry.getDynamicObject("inwardept");
            }
            if(null == warehouseInSplitEntry || nullId.equals(warehouseInSplitEntry.getLong("id"))){
                warehouseInSplitEntry = newMftOrderEntry.getDynamicObject("warehouse");
            }
            if(null == locationInSplitEntry || nullId.equals(locationInSplitEntry.getLong("id"))){
                locationInSplitEntry = newMftOrderEntry.getDynamicObject("location");
            }
            
        }
        newMftOrderEntry.set("inwardept", inwarDeptInSplitEntry);
        // Outside the scheduling plan, producedept and inwardept come straight from the split row,
        // overriding the fallback above.
        if (!StringUtils.equals(getDispatchSource(), "mps_scheduleplan")) {
            //非计划订单场景下，取拆分行上的生产部门和入库部门
            newMftOrderEntry.set("producedept", splitEntry.getDynamicObject("splitproducedept"));
            newMftOrderEntry.set("inwardept", splitEntry.getDynamicObject("inwardept"));
        }
        newMftOrderEntry.set("warehouse", warehouseInSplitEntry);
        newMftOrderEntry.set("location", locationInSplitEntry);
        
        newMftOrderEntry.set("batchno", splitEntry.get("splitbatchno"));
        // Purchase org and supplier are set only on outsourced orders.
        if("om_mftorder".equals(newMftOrderBill.getDataEntityType().getName())){
            //新增委外专有属性
            newMftOrderEntry.set("purorg", splitEntry.getDynamicObject("splitpurorg"));
            newMftOrderEntry.set("supplier", splitEntry.getDynamicObject("splitsupplier"));
        }
        
    }
    
    /**
     * 主产品独有属性赋值
     * @param newMftOrderEntry
     * @param splitEntry
     */
    private void pakageNewMftOrderEntryMainPro(DynamicObject newMftOrderEntry, DynamicObject splitEntry ){
        //拆分单位
        newMftOrderEntry.set("unit",splitEntry.getDynamicObject("splitunit"));
        //主产品的数量改为拆分数量
        BigDecimal qty = splitEntry.getBigDecimal("splitqty");//拆分数量
        // The main entry's quantity becomes the split quantity. The auxiliary quantity is taken as
        // entered rather than converted.
        newMftOrderEntry.set("qty",qty);
        newMftOrderEntry.set("auxptyqty",splitEntry.getBigDecimal("splitauxptyqty"));//拆分辅助数量
    }
    
    /**
     * 联副属性赋值
     */
    private void pakageNewMftOrderEntryNonMainPro(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
            Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap,Map<Object, Map<String, BigDecimal>> srcOrderEntryMap){
        // Sets a non-main entry's quantity to the smaller of its proportional share and what
        // remains unsplit. It then converts the auxiliary quantity and adds the result to the
        // running total for its source entry.
        if(null != newMftOrderEntry && null != splitEntry && null != nonMainProSameSrcOrderEntrySplitQtyMap){
            DynamicObject srcsplitbillseqObj = newMftOrderEntry.getDynamicObject("srcsplitbillseq");
            if(null != srcsplitbillseqObj){
                long srcsplitbillseq = srcsplitbillseqObj.getLong("id");
                Map<String, BigDecimal> srcOrderQtyMap = srcOrderEntryMap.get(srcsplitbillseq);
                long splitmftorderentryid = splitEntry.getLong("splitmftorderentryid");
                // The main entry's pre-split base quantity is the denominator of the proportional
                // share.
                Map<String, BigDecimal> srcOrderMainProQtyMap = srcOrderEntryMap.get(splitmftorderentryid);
                BigDecimal mainBaseQty = srcOrderMainProQtyMap.get("baseqty");
                
                BigDecimal quantitySplitQty = calQuantitySplitQty(newMftOrderEntry, splitEntry,srcOrderQtyMap,mainBaseQty);
                BigDecimal remainingSplittableQty = calRemainingSplittableQuantity(newMftOrderEntry, splitEntry, nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderQtyMap);
                // Example: a share of 6 with 4 remaining gives 4. The next row on the same source
                // then sees 0 remaining, and its entry is removed.
                BigDecimal realSplitQty = quantitySplitQty.min(remainingSplittableQty);
                newMftOrderEntry.set("qty",realSplitQty);
                //重新赋值辅助数量
                DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
                DynamicObject auxptyUnit = newMftOrderEntry.getDynamicObject("auxptyunit");
                DynamicObject material = newMftOrderEntry.getDynamicObject("material");//物料版本
                if(null != material){
                    material = material.getDynamicObject("masterid");
                }
                BigDecimal auxptyQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, realSplitQty, auxptyUnit);
                newMftOrderEntry.set("auxptyqty",auxptyQty);
                // 同一源工单源分录拆分总数
                BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);
                if(null == srcSplitQtyTotal){
                    srcSplitQtyTotal = BigDecimal.ZERO;
                }
                // The running total is shared by all rows of one dealData call, so later rows see
                // what earlier rows took.
                nonMainProSameSrcOrderEntrySplitQtyMap.put(srcsplitbillseq, srcSplitQtyTotal.add(realSplitQty));
            }
            
        }
    }
    
    /**
     * 计算剩余可拆分数量（扣除同一源分录已拆分数量，小于0时取0）
     */
    private BigDecimal calRemainingSplittableQuantity(DynamicObject newMftOrderEntry, DynamicObject splitEntry,Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap, Map<String, BigDecimal> srcOrderQtyMap){
        // Returns what is still splittable for the non-main source entry: the smaller of
        // unreported and unstocked quantity, minus what earlier rows took, floored at zero.
        // Example: qty 20, rptqty 0, unstocked 20 and already split 16 give 4.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if(null != newMftOrderEntry && null != splitEntry && null != nonMainProSameSrcOrderEntrySplitQtyMap){
            DynamicObject srcsplitbillseqObj = newMftOrderEntry.getDynamicObject("srcsplitbillseq");
            if(null != srcsplitbillseqObj){
                long srcsplitbillseq = srcsplitbillseqObj.getLong("id");
                // 同一源工单源分录拆分总数
                BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);
                if(null == srcSplitQtyTotal){
                    srcSplitQtyTotal = BigDecimal.ZERO;
                }
                DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
                DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");
                DynamicObject material = newMftOrderEntry.getDynamicObject("material");
                if(null != material){
                    material = material.getDynamicObject("masterid");
                }

                BigDecimal qty = srcOrderQtyMap.get("qty");//数量
                BigDecimal rptqty = srcOrderQtyMap.get("rptqty");//报工完工数量
                BigDecimal baseQty = srcOrderQtyMap.get("baseqty");//基本数量
                BigDecimal stockBaseQty = srcOrderQtyMap.get("stockqty");//入库基本数量
                quantitySplitQty = qty.subtract(rptqty).min(BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty.subtract(stockBaseQty), unit)).subtract(srcSplitQtyTotal);
                quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;
            }
        }
        return quantitySplitQty;
    }
    
    /**
     * 非主产品拆分数量
     * @param newMftOrderEntry
     * @param splitEntry
     * @param srcOrderQtyMap
     * @param mainBaseQty
     */
    private BigDecimal calQuantitySplitQty(DynamicObject newMftOrderEntry, DynamicObject splitEntry, Map<String, BigDecimal> srcOrderQtyMap, BigDecimal mainBaseQty){
        // Proportional share is source qty times split base quantity over main base quantity,
        // rounded to the unit's precision by its precision account. Example: source qty 20, split
        // base 30 and main base 100 give 6. Without a unit the share is 0.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if(null != newMftOrderEntry && null != splitEntry){
            DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
            if(null != unit){
                int precision = unit.getInt("precision");
                String precisionAccount = unit.getString("precisionaccount");
                BigDecimal srcOrderEntryQty = srcOrderQtyMap.get("qty");
                BigDecimal splitbaseqty = splitEntry.getBigDecimal("splitbaseqty");//基本数量
                quantitySplitQty = srcOrderEntryQty.multiply(splitbaseqty).divide(mainBaseQty, precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
            }
        }
        return quantitySplitQty;
    }
    
    /**
     * 更新原工单
     * @param mftOrderBill
     * @param res
     * @param splitEntry
     */
    private void updateSrcMftOrder(DynamicObject mftOrderBill, Map<DynamicObject, String> res, DynamicObject splitEntry, DynamicObject newMftOrderBill, Map<Long, BigDecimal> actSplitQtyMap){
        // Subtracts what the new order took from the source entry and its children, and recomputes
        // their derived quantities. A limit violation restores the snapshot and the row's running
        // total, then returns with an error.
        if(null != mftOrderBill && null != splitEntry){
            String billStatus = mftOrderBill.getString("billstatus");
            Long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            DynamicObject org = mftOrderBill.getDynamicObject("org");
            DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            long orderId = mftOrderBill.getLong("id");
            // Snapshot of the split quantity properties, taken before any change so they can be
            // restored on rejection.
            List<Object[]> srcQtySnapshot = TaskSplitOrder.snapshotSplitQtyProps(mftOrderEntrys);
            BigDecimal actSplitQtyBefore = actSplitQtyMap.get(srcEntryId);

            for(DynamicObject mftOrderEntry :mftOrderEntrys){
                Long orderEntryId = mftOrderEntry.getLong("id");
                Long orderEntryPId = mftOrderEntry.getLong("pid");
                if(srcEntryId.equals(orderEntryId) || srcEntryId.equals(orderEntryPId)){
                    //被拆分出的分录
                    DynamicObject orderEntryInNewOrderBill = matchOrderEntryInSplitBill(orderEntryId, newMftOrderBill);
                    // Source entries with no counterpart in the new order, such as removed
                    // zero-quantity children, keep their quantity.
                    BigDecimal qtyOld = mftOrderEntry.getBigDecimal("qty");
                    BigDecimal separatedqty = BigDecimal.ZERO;//被拆分出去的
                    BigDecimal separatedbaseqty = BigDecimal.ZERO;//被拆分出去的基本数量
                    if(null != orderEntryInNewOrderBill){
                        separatedqty = orderEntryInNewOrderBill.getBigDecimal("qty");//被拆分出去的
                        separatedbaseqty = orderEntryInNewOrderBill.getBigDecimal("baseqty");//被拆分出去的基本数量
                    }
                    //更新数量
                    BigDecimal qty = qtyOld.subtract(separatedqty);//拆分后源分录剩余数量
                    if(srcEntryId.equals(orderEntryId)){
                        // Only the split entry itself lowers the running total: 50 requested
                        // across rows minus 30 taken leaves 20.
                        BigDecimal actSplitQty = actSplitQtyMap.get(orderEntryId).subtract(separatedqty);
                        actSplitQtyMap.put(orderEntryId, actSplitQty);
                    }
                    BigDecimal totalsplitqtyOld = mftOrderEntry.getBigDecimal("totalsplitqty");//拆分总数
                    BigDecimal totalsplitbaseqtyOld = mftOrderEntry.getBigDecimal("totalsplitbaseqty");//拆分总数
                    // Cumulative split totals are computed for every entry but stored below only
                    // when the order status is C.
                    totalsplitqtyOld = totalsplitqtyOld.add(separatedqty);
                    totalsplitbaseqtyOld = totalsplitbaseqtyOld.add(separatedbaseqty);
                    DynamicObject unit = mftOrderEntry.getDynamicObject("unit");//分录单位
                    DynamicObject baseUnit = mftOrderEntry.getDynamicObject("baseunit");//分录基本单位
                    DynamicObject material = mftOrderEntry.getDynamicObject("material");//物料版本
                    if(null != material){
                        material = material.getDynamicObject("masterid");
                        BigDecimal baseQty =  BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
                        BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(mftOrderEntry, org);//新的估计报废数量
                        BigDecimal highlimit = mftOrderEntry.getBigDecimal("rcvinhighlimit");//入库上限
                        BigDecimal inwarmax = baseQty.multiply(BigDecimal.ONE.add(highlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                        // With inbound control on, the split is rejected when the new upper limit
                        // falls below the quantity already pushed to stock. Base 40 at 10 percent
                        // gives 44, so a stockqty of 50 fails.
                        boolean iscontrolqty = mftOrderEntry.getBoolean("iscontrolqty");//是否启用入库控制
                        //如果启用入库控制，且入库上限小于下推入库数量，则提示用户
                        if(iscontrolqty){
                            BigDecimal stockqty = mftOrderEntry.getBigDecimal("stockqty");//下推入库数量
                            if(inwarmax.compareTo(stockqty)<0){
                                String errorInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：控制入库数量时，入库上限基本数量不能小于下推入库基本数量。", "MyTaskSplitOrder_8", "bd-mpdm-business"),splitEntry.getString("seq"));
                                dealErrorResult(splitEntry, res, errorInfo);
                                TaskSplitOrder.restoreSplitQtyProps(mftOrderEntrys, srcQtySnapshot);
                                actSplitQtyMap.put(srcEntryId, actSplitQtyBefore);
                                // Returning stops before later entries are touched; entries
                                // already changed were restored from the snapshot.
                                return;
                            }
                        }
                        BigDecimal rcvinlowlimit = mftOrderEntry.getBigDecimal("rcvinlowlimit");//入库下限
                        BigDecimal inwarmin = baseQty.multiply(BigDecimal.ONE.subtract(rcvinlowlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                        BigDecimal repmaxrate = mftOrderEntry.getBigDecimal("repmaxrate");//报工上限
                        BigDecimal repmaxqty = qty.multiply(BigDecimal.ONE.add(repmaxrate.movePointLeft(2))).setScale(unit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                        //报工下限
                        BigDecimal repminrate = mftOrderEntry.getBigDecimal("repminrate");//报工下限
                        BigDecimal repminqty = qty.multiply(BigDecimal.ONE.subtract(repminrate.movePointLeft(2))).setScale(unit.getInt("precision"),UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
                        boolean isconreportqty = mftOrderEntry.getBoolean("isconreportqty");
                        // With report control on, the split is rejected when the new upper report
                        // limit falls below the quantity already reported.
                        if(isconreportqty){
                            BigDecimal rptqty = mftOrderEntry.getBigDecimal("rptqty");//报工完工数量
                            //如果启用汇报控制，且拆分后汇报上限小于下推汇报数量，则提示用户
                            if(repmaxqty.compareTo(rptqty)<0){
                                String errorInfo = String.format(ResManager.loadKDString("第%1$s行分录拆分工单处理失败，原因：控制汇报数量时，拆分后汇报上限数量不能小于下推汇报数量。", "MyTaskSplitOrder_9", "bd-mpdm-business"),splitEntry.getString("seq"));
                                dealErrorResult(splitEntry, res, errorInfo);
                                TaskSplitOrder.restoreSplitQtyProps(mftOrderEntrys, srcQtySnapshot);
                                actSplitQtyMap.put(srcEntryId, actSplitQtyBefore);
                                return;
                            }
                        }
                        //已审核单据才需要更新累计拆分数量
                        if(StringUtils.equals("C", billStatus) ){
                            mftOrderEntry.set("totalsplitqty",totalsplitqtyOld);
                            mftOrderEntry.set("totalsplitbaseqty",totalsplitbaseqtyOld);
                        }
                        
                        mftOrderEntry.set("baseqty",baseQty);
                        mftOrderEntry.set("estscrapqty",estscrapqty);
                        mftOrderEntry.set("inwarmax",inwarmax);
                        mftOrderEntry.set("inwarmin",inwarmin);
                        mftOrderEntry.set("repmaxqty",repmaxqty);
                        mftOrderEntry.set("repminqty",repminqty);
                        //暂存及已提交单据更新计划数量
                        if(StringUtils.equals("A", billStatus) ||  StringUtils.equals("B", billStatus)){
                            // Only statuses A and B also move the plan quantities to the reduced
                            // values.
                            mftOrderEntry.set("planqty",qty);
                            mftOrderEntry.set("planbaseqty",baseQty);
                        }
                        //辅助数量扣减拆分出去的部分
                        BigDecimal auxptyqtyInNewOrderEntry = BigDecimal.ZERO;
                        if(null != orderEntryInNewOrderBill){
                            auxptyqtyInNewOrderEntry = orderEntryInNewOrderBill.getBigDecimal("auxptyqty");
                        }
                        // The auxiliary quantity drops by the new entry's auxiliary quantity and
                        // is floored at zero.
                        BigDecimal auxptyqty = mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry).compareTo(BigDecimal.ZERO)< 0 ?BigDecimal.ZERO :mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry);
                        mftOrderEntry.set("auxptyqty",auxptyqty);
                    }
                    // qty is set even when the entry has no material; the derived fields above are
                    // then left unchanged.
                    mftOrderEntry.set("qty",qty);
                    
                    //入库数量达到入库下限则完工
                    BigDecimal quainwaQty = mftOrderEntry.getBigDecimal("quainwaqty");//合格数量
                    BigDecimal unQuainwaQty = mftOrderEntry.getBigDecimal("unquainwaqty");//不合格数量
                    BigDecimal waitcheckQty = mftOrderEntry.getBigDecimal("waitcheckqty");//待检数量
                    BigDecimal scrinwaqtyQty = mftOrderEntry.getBigDecimal("scrinwaqty");//报废入库数量
                    BigDecimal inwarminQty = mftOrderEntry.getBigDecimal("inwarmin");//入库下限
                    int compareResult = inwarminQty.compareTo(quainwaQty.add(unQuainwaQty).add(waitcheckQty).add(scrinwaqtyQty));
                    // When inbound so far meets the lower limit, the entry is queued for end-work.
                    // For example, inwarmin 47.5 against 50 received qualifies.
                    if (compareResult <= 0){
                        orderEntryIdsForUpdateEndWorkTime.add(Long.parseLong(mftOrderEntry.getPkValue().toString()));
                    }
                    // Every touched entry and its order are queued for the events fired after
                    // saving, whether or not the entry reached end-work.
                    orderEntryIdsForUpdate.add(orderEntryId);
                    orderIdsForUpdate.add(orderId);
                }
            }
        }
    }
    
    /**
     * 寻找生成的单据中对应的分录
     * @param orderEntryId
     * @param newMftOrderBill
     * @return
     */
    private DynamicObject matchOrderEntryInSplitBill(Long orderEntryId, DynamicObject newMftOrderBill){
        // Finds the entry of the new order whose srcsplitbillseq points at the given source entry.
        // Returns null for id 0 or when none matches. Every entry of the new order must have
        // srcsplitbillseq set.
        DynamicObject orderEntry = null;
        if(null != newMftOrderBill && 0 != orderEntryId){
            DynamicObjectCollection newMftOrderBillEntrys = newMftOrderBill.getDynamicObjectCollection("treeentryentity");
            for(DynamicObject entry : newMftOrderBillEntrys){
                if(null != entry){
                    DynamicObject seq = entry.getDynamicObject("srcsplitbillseq");
                    Long seqId = seq.getLong("id");
                    if(orderEntryId.equals(seqId)){
                        orderEntry = entry;
                        break;
                    }
                }
            }
        }
        return orderEntry;
    }
}
