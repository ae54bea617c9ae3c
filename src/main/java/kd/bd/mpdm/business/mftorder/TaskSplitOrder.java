/*
 * Splits selected manufacturing-order entries into new production (pom_mftorder) or outsourcing
 * (om_mftorder) orders as a background job, and reports per-row results and progress to a page
 * cache. dealData first runs the validations, then pushes draft bills from the source orders and
 * rebuilds each draft from its split row. It deducts the split quantities from the source entries,
 * saves the new bills in one transaction, then updates the source bills and writes stock and
 * split-record data in a second transaction. If that second step fails, the already-saved new
 * bills are deleted through the delete operation. Instance fields collect the source-to-new entry
 * mappings and primary-key cursors that the later steps read, so one instance serves one run.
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
import kd.bd.mpdm.business.mftorder.splitmodel.IOrderSplitTask;
import kd.bd.mpdm.business.mftorder.splitmodel.SplitModel;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

public class TaskSplitOrder implements Runnable {
    /**
     * Shared logger for progress counts, computed quantities and rollback results.
     */
    private static Log logger = LogFactory.getLog(TaskSplitOrder.class);

    // 拆分时更新老工单分录的数量属性
    private static final String[] SPLIT_QTY_PROPS = {"qty", "baseqty", "totalsplitqty", "totalsplitbaseqty",
        "estscrapqty", "inwarmax", "inwarmin", "repmaxqty", "repminqty", "planqty", "planbaseqty", "auxptyqty"};

    /**
     * Request context captured on the calling thread; run installs a copy of it on the worker
     * thread so service helpers see the caller's user and tenant.
     */
    private RequestContext rc;

    /**
     * Page cache key used for per-row results, the opProgressPro progress value and the
     * opexception text.
     */
    private String pageId;

    /**
     * Split rows chosen by the user; each row carries at least splitmftorderentryid, splittype (P
     * or O), splitqty and seq.
     */
    private List<DynamicObject> selectDym;

    // 正向工单分录主键的取值位置
    private int pkValuePomConner;

    // 委外工单分录主键的取值位置
    private int pkValueOmConner;
    
    // 存放血量表中与拆分工单子单id相同的源工单子单Id
    private Set<Object> orderEntryIds = new HashSet<Object>(10);

    // 存放源工单子单id与新工单分录列表的键值对
    private Map<Object, List<DynamicObject>> newOrderEntryMap = new HashMap<Object, List<DynamicObject>>(16);

    // 存放新工单分录id与新工单的键值对
    private Map<Object, DynamicObject> newOrderMap = new HashMap<Object, DynamicObject>(16);

    // 存放源工单子单id与源工单子单map键值对
    private Map<Object, DynamicObject> orderEntryMap = new HashMap<Object, DynamicObject>(16);

    // 存放源工单子单id与源工单map键值对
    private Map<Object, DynamicObject> oldOrderMap = new HashMap<Object, DynamicObject>(16);
    
    /**
     * Source entry ids whose receipt lower limit is not above the received, waiting-check and
     * scrap quantities; updateOrderBills receives them with the bills to update.
     */
    private Set<Long> orderEntryIdsForUpdateEndWorkTime = new HashSet<Long>(10);
    
    
    /**
     * Source entry ids, main and child, changed by updateSrcMftOrder; a non-empty set triggers the
     * orderSplitExpand event and, with orderIdsForUpdate, the auditCalMaterial event.
     */
    private Set<Long> orderEntryIdsForUpdate = new HashSet<Long>(10);
    
    /**
     * Ids of source orders whose entries were changed; the auditCalMaterial event needs this set
     * and orderEntryIdsForUpdate to both be non-empty.
     */
    private Set<Long> orderIdsForUpdate = new HashSet<Long>(10);

    /**
     * Supplies the SplitModel (entity names, push rule ids, the srcsplitbillseq field key) and
     * loads technics routes and stock bills, and saves the updated source bills.
     */
    private IOrderSplitTask orderSplitTask;
    
    /**
     * Leaves the context, page id, rows and split task unset; run and dealData read all four of
     * them, so only the four-argument constructor gives a usable task.
     */
    public TaskSplitOrder() {
    }

    /**
     * Stores the caller's context and inputs; nothing is loaded until run is called on a pool
     * thread.
     */
    public TaskSplitOrder(RequestContext rc, String pageId, List<DynamicObject> selectDym, IOrderSplitTask splitModel) {
        this.rc = rc;
        this.pageId = pageId;
        this.selectDym = selectDym;
        this.orderSplitTask = splitModel;
    }

    public void run() {
        // Must come first so every helper call inside doTask runs under the caller's context
        // instead of the pool thread's.
        RequestContext.copyAndSet(this.rc);
        try {
            // Exceptions are not rethrown; the page learns of a failure only through the
            // opexception cache key written below.
            doTask();
        } catch (Exception e) {
            // Stores the exception text under opexception so the page polling this cache can show
            // it; the stack trace goes only to the log.
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("opexception", e.toString());
            logger.error(e);
        }
    }

    /**
     * 拆分功能查询的总分录
     */
    private void doTask() {
        // Groups the split rows by source entry, runs dealData, then copies each row's result text
        // into the page cache.
        List<DynamicObject> selectDyms = selectDym;

        // Every row starts with an empty result; dealErrorResult later stores errors or the
        // success message, and an empty value means no message was recorded.
        Map<DynamicObject, String> res = new HashMap<DynamicObject, String>(selectDyms.size());

        List<DynamicObject> billEntryList = new ArrayList<DynamicObject>(selectDyms.size());

        // Distinct source entry ids; several rows may split the same entry, so this set can be
        // smaller than the row list.
        Set<Long> srcEntryIdInSplitEntrys = new HashSet<Long>(16);

        // Total requested split quantity per source entry over all rows; checkInfo validates
        // against it and updateSrcMftOrder lowers it as splits succeed.
        Map<Long, BigDecimal> actSplitQtyMap = new HashMap<Long, BigDecimal>(16);
        for (DynamicObject select : selectDyms) {
            long srcEntryId = select.getLong("splitmftorderentryid");
            billEntryList.add(select);
            res.put(select, "");
            srcEntryIdInSplitEntrys.add(srcEntryId);
            // A missing total starts at zero; for example rows of 30 and 20 on entry 100 leave 100
            // mapped to 50.
            BigDecimal actTotalSplitQty =
                (null == actSplitQtyMap.get(srcEntryId)) ? BigDecimal.ZERO : actSplitQtyMap.get(srcEntryId);
            BigDecimal splitqty = select.getBigDecimal("splitqty");
            actTotalSplitQty = actTotalSplitQty.add(splitqty);
            actSplitQtyMap.put(srcEntryId, actTotalSplitQty);
        }

        // 处理拆分分录，结果按分录写入页面缓存
        dealData(srcEntryIdInSplitEntrys, billEntryList, pageId, res, actSplitQtyMap);
        // Results are written even if dealData stopped early or recorded only errors, so every row
        // gets a key.
        PageCache pageCache = new PageCache(pageId);
        Iterator<Map.Entry<DynamicObject, String>> iterator = res.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<DynamicObject, String> item = iterator.next();
            if (null != item) {
                DynamicObject entry = item.getKey();
                if (null != entry) {
                    // Key is the source entry id plus the row sequence, for example entry 100 at
                    // seq 2 gives SOR:100@seq:2, so two rows on one entry stay apart.
                    String key = "SOR:" + entry.getString("splitmftorderentryid") + "@seq:" + entry.getInt("seq");
                    pageCache.put(key, item.getValue());
                }
            }
        }
        // Written after all result keys, marking the run as finished to the page.
        pageCache.put("opProgressPro", "100");
    }

    /**
     * 处理拆分分录，对拆分源分录进行校验，生成新工单并更新源工单，结果存入res
     * 
     * @param srcEntryIdInSplitEntrys
     * @param billEntryList
     * @param pageCacheOption
     * @param res
     * @param actSplitQtyMap
     */
    public void dealData(Set<Long> srcEntryIdInSplitEntrys, List<DynamicObject> billEntryList, String pageCacheOption,
        Map<DynamicObject, String> res, Map<Long, BigDecimal> actSplitQtyMap) {

        // Runs validation queries, pushes draft bills, builds and checks each new bill row by row,
        // and then persists everything in two transactions before firing events.
        SplitModel splitModel = orderSplitTask.getSplitModel();

        // Row count used as the divisor of the progress percentage.
        int numInt = billEntryList.size();
        // Counts processed rows, passed or failed, for the progress value.
        int indexInt = 0;

        // 同一个分录拆分多行时，非主产品下推数量要根据主产品拆分系数计算
        // 存放源工单子单id与对应的子单据体已经下推行非主产品下推数量合计值
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap = new HashMap<Long, BigDecimal>(16);

        // 存放新工单分录id与拆分原因
        Map<Object, Map<String, Object>> splitMap = new HashMap<Object, Map<String, Object>>(16);

        // 查询已下推的工序计划信息
        List<DynamicObject> manftechInfos = OrderSplitValidateService.queryPushedManftechInfos(splitModel.getMforder(),
            srcEntryIdInSplitEntrys);
        
        // 工艺行字段校验失败（分录）
        Set<Long> mftentryPkvalus = OrderSplitValidateService.manftechValFail(manftechInfos);
        
        // 委外工艺行字段校验失败（委外分录）
        Set<Long> mftentryOmPkvalus = OrderSplitValidateService.manftechOmValFail(manftechInfos);
        
        // 正向生产存在未审核的联副产品通知单
        Set<Long> orderEntryIdsInUnAuditXmftorderBill = OrderSplitValidateService
            .queryUnAuditXmftorderBill(new ArrayList<Long>(srcEntryIdInSplitEntrys), splitModel.getXmftOrderEntity());
        
        // 正向生产存在未审核的联副产品入库单
        Set<Long> orderEntryIdsInUnAuditXmftstockBill = OrderSplitValidateService
            .queryUnAuditXmftstockBill(new ArrayList<Long>(srcEntryIdInSplitEntrys), splitModel.getXmftStockEntity());

        // 查询要拆分的工单
        String selectPro = OrderSpliteService.getBillAllPropers(splitModel.getMforder(), "treeentryentity");
        // Loads only source bills that contain at least one entry being split, with every entry
        // property so all source entries are available.
        QFilter qFilter = new QFilter("treeentryentity.id", "in", srcEntryIdInSplitEntrys);
        DynamicObject[] mftorderBillForPks = BusinessDataServiceHelper.load(splitModel.getMforder(), selectPro, new QFilter[] {qFilter});
        // A list copy because matchOrderBill and the push helpers take a List.
        List<DynamicObject> mftorderBillForPkList = new ArrayList<DynamicObject>(mftorderBillForPks.length);
        for (DynamicObject dynamicObject : mftorderBillForPks) {
            mftorderBillForPkList.add(dynamicObject);
        }

        // 转移数量 key：源工单子单id，value：转移数量 （源工单子单中多条拆分分录转移数量相同）
        Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(srcEntryIdInSplitEntrys);

        // 查询工艺路线
        DynamicObject[] techBillcol = orderSplitTask.getTechBillCol(srcEntryIdInSplitEntrys);

        // 获取下推失败的非主产品分录id
        Set<Long> nosplitNonmainEntryIds =
            OrderSplitValidateService.manftechValPass(mftorderBillForPkList, manftechInfos);

        // 存放生产单据待拆分的数量
        Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap = new HashMap<Object, Map<String, BigDecimal>>(16);
        // 存放工单子单id与子单可拆分数量
        Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap = new HashMap<Object, BigDecimal>(16);

        // Filled by packgeCommonInfo with the ids of child entries whose parent entry is being
        // split.
        Set<Long> srcNonMainProEntryIds = new HashSet<Long>(10);
        // 读取源生产工单数据，封装常用属性数据
        packgeCommonInfo(mftorderBillForPks, srcOrderEntryQtyMap, srcEntryfIdAndSeparableqtyMap,
            srcEntryIdInSplitEntrys, srcNonMainProEntryIds);

        // Adds the split entries themselves so the F7 lookup below covers both main and child
        // entries.
        srcNonMainProEntryIds.addAll(srcEntryIdInSplitEntrys);
        // Maps source entry id to its cached F7 record with entryseq; createNewMftOrder writes
        // these back into each new entry's srcsplitbillseq field.
        Map<Object, DynamicObject> loadf7Map =
            BusinessDataServiceHelper.loadFromCache(splitModel.getMftorderF7(), "entryseq",
                new QFilter[] {new QFilter("id", "in", srcNonMainProEntryIds)});

        // 查询子工单库存主表ID
        DynamicObject[] stockBillCol = orderSplitTask.getStockBillCol(srcEntryIdInSplitEntrys);

        // 按拆分类型进行分类 正向生产 P 委外加工 O
        Set<Long> srcPomEntryIdInSplitEntrys = new HashSet<Long>(16);
        // Rows whose splittype is neither P nor O land in neither set, get no pushed bill, and
        // fail with the push message.
        Set<Long> srcOmEntryIdInSplitEntrys = new HashSet<Long>(16);
        for (DynamicObject splitEntry : billEntryList) {
            long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            if ("P".equals(splitType)) {
                srcPomEntryIdInSplitEntrys.add(srcEntryId);
            } else if ("O".equals(splitType)) {
                srcOmEntryIdInSplitEntrys.add(srcEntryId);
            }
        }

        // 2.调用下推接口，生产新的工单单据，供老工单拆分参考比对，生产订单下推订单
        List<DynamicObject> pushBills = new ArrayList<DynamicObject>(10);
        // Production push runs only when at least one row asks for a production split, avoiding an
        // empty push call.
        if (srcPomEntryIdInSplitEntrys.size() > 0) {
            pushBills = OrderSpliteService.pushBills(mftorderBillForPkList, srcPomEntryIdInSplitEntrys,
                splitModel.getMforder(), splitModel.getPushPomRuleId());
        }

        // 2.调用下推接口, 委外订单下推委外工单
        List<DynamicObject> pushOmBills = new ArrayList<DynamicObject>(10);
        // The outsourcing push likewise runs only for rows with splittype O.
        if (srcOmEntryIdInSplitEntrys.size() > 0) {
            pushOmBills = OrderSpliteService.pushOmBills(mftorderBillForPkList, srcOmEntryIdInSplitEntrys,
                splitModel.getMforder(), splitModel.getPushOmRuleId());
        }

        // 生成下推各类工单主子单据的pk值,Map<实体,List<Long>>
        Map<String, List<Long>> pkMap = genNewOrderPkValues(billEntryList, mftorderBillForPks);

        // 3.依据最新的拆分分录信息，对初始化的拆分单据进行拆分
        Map<Object, DynamicObject> updateMap = new HashMap<Object, DynamicObject>(16);
        // Sets, so a bill is saved once even if it was added more than once.
        Set<DynamicObject> newBillList = new HashSet<DynamicObject>(10);
        Set<DynamicObject> newOmBillList = new HashSet<DynamicObject>(10);
        Set<DynamicObject> neworderList = new HashSet<DynamicObject>(10);

        // 记录新工单工作中心是否发生变更
        Map<Object, Boolean> newBillMap = new HashMap<Object, Boolean>(16);
        // Per row: find the source bill and the pushed draft, validate, build the new bill, deduct
        // from the source, and record results.
        for (DynamicObject splitEntry : billEntryList) {
            // 获取拆分前工单分录PK值
            long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            // Kept as the raw object so the map keys written by packageArgsForNextStep have the
            // same type as entry primary keys.
            Object srcEntryIdObj = splitEntry.get("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            // 未拆分工单
            DynamicObject mftorderBill = matchOrderBill(mftorderBillForPkList, srcEntryId, true);
            // 拆分后工单
            String orderEntityName = ResManager
                .loadKDString("生产工单", "TaskSplitOrder_12", "bd-mpdm-business", new Object[] {});
            // Stays null for an unknown split type or when the push produced no bill for this
            // source entry.
            DynamicObject pushmftorderBill = null;
            if ("P".equals(splitType)) {
                pushmftorderBill = matchOrderBill(pushBills, srcEntryId, false);
            } else if ("O".equals(splitType)) {
                pushmftorderBill = matchOrderBill(pushOmBills, srcEntryId, false);
                orderEntityName = ResManager
                    .loadKDString("委外工单", "TaskSplitOrder_13", "bd-mpdm-business", new Object[] {});
            }
            // The row is marked failed but the loop continues; once its result is non-blank
            // checkInfo returns false for it, so a null draft is never cloned.
            if (null == pushmftorderBill) {
                this.dealErrorResult(
                    splitEntry, res, String.format(ResManager.loadKDString(
                        "拆分分录第%1$s行执行下推时不符合条件，拆分失败。", "TaskSplitOrder_5", "bd-mpdm-business", new Object[] {}),
                        splitEntry.get("seq")));
            }
            // Validation runs only when the source bill was found; the short-circuit keeps
            // checkInfo from seeing a null bill.
            if (null != mftorderBill
                && checkInfo(mftorderBill, mftentryPkvalus, mftentryOmPkvalus, orderEntryIdsInUnAuditXmftorderBill,
                    orderEntryIdsInUnAuditXmftstockBill, res, splitEntry, srcEntryfIdAndSeparableqtyMap, actSplitQtyMap,
                    stockBillCol, transferMap, techBillcol)) {

                // 操作深度克隆的对象，避免修改原对象
                DynamicObject mftorderBillForNew = (DynamicObject)OrmUtils.clone(pushmftorderBill, true, true);

                // 3.1将生成的新订单信息，更新后存盘
                DynamicObject newMftOrderBill = createNewMftOrder(mftorderBillForNew, srcEntryId, splitEntry,
                    nonMainProSameSrcOrderEntrySplitQtyMap, pkMap, loadf7Map, srcOrderEntryQtyMap, mftorderBill,
                    splitMap, nosplitNonmainEntryIds, newBillMap);

                // 3.2生产的新订单存盘,老订单更新
                updateSrcMftOrder(mftorderBill, res, splitEntry, newMftOrderBill, actSplitQtyMap);
                // updateSrcMftOrder may have added an error; only rows still blank are queued for
                // saving and source update.
                if (StringUtils.isBlank(res.get(splitEntry))) {
                    // 记录新生成的工单对象至集合中，准备批量保存
                    neworderList.add(newMftOrderBill);
                    // 记录需要更新的工单对象至数组中
                    updateMap.put(mftorderBill.getPkValue(), mftorderBill);

                    // 分类
                    if (newMftOrderBill.getDataEntityType().getName().equals("pom_mftorder")) {
                        // Production and outsourcing bills are saved in separate batches because
                        // they belong to different entities.
                        newBillList.add(newMftOrderBill);
                    } else if (newMftOrderBill.getDataEntityType().getName().equals("om_mftorder")) {
                        newOmBillList.add(newMftOrderBill);
                    }

                    // 3.3收集插入血量标的入参
                    packageArgsForNextStep(srcEntryIdObj, newMftOrderBill, mftorderBill);

                    // Without a page id no success message is written, so a successful row keeps
                    // its empty result.
                    if (StringUtils.isNotBlank(pageCacheOption)) {
                        // The success message names the new bill number and the order kind;
                        // validPickingPaires may append further text to it.
                        dealErrorResult(splitEntry, res, String.format(ResManager.loadKDString(
                            "单据编号为%1$s的%2$s，生成成功。", "TaskSplitOrder_14", "bd-mpdm-business", new Object[] {}),
                            newMftOrderBill.getString("billno"), orderEntityName));
                        // 校验成套工单联产信息
                        OrderSplitHelper.validPickingPaires(res, splitEntry, mftorderBill);
                    }
                }
                // Progress uses rows done before this one; for example with 4 rows the values are
                // 0, 25, 50 and 75, and doTask writes 100 at the end.
                indexInt++;
                if (StringUtils.isNotBlank(pageCacheOption)) {
                    PageCache pageCache = new PageCache(pageCacheOption);
                    pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100) / numInt));
                }
                // Stopping here skips setManuVersion, both saves and the source update, so no new
                // bill from this run is saved.
                if (OrderSpliteService.isStop(pageCacheOption)) {
                    return;
                }
            } else {
                // Failed rows advance progress the same way, so the percentage counts all rows,
                // not only successes.
                indexInt++;
                if (StringUtils.isNotBlank(pageCacheOption)) {
                    PageCache pageCache = new PageCache(pageCacheOption);
                    pageCache.put("opProgressPro", String.valueOf(((indexInt - 1) * 100) / numInt)); // 已经完成的，故减一
                }
                if (OrderSpliteService.isStop(pageCacheOption)) {
                    return;
                }
            }
        }
        // 设置生产版本协同规划
        if (StringUtils.equals("mps_scheduleplan", splitModel.getMforder())) {
            setManuVersion(newBillList, neworderList, newBillMap);
        }
        // 设置生产版本
        setManuVersion(newBillList, neworderList, newBillMap);
        // 4.对新的拆分后工单单据和老工单单据批量存盘
        try (TXHandle tx = TX.requiresNew("splitOrder-save")) {
            // requiresNew gives the saves their own transaction; the catch marks it for rollback
            // and rethrows, and the try-with-resources closes the handle.
            try {
            logger.info("MyTaskSplitOrder：newBillList size:" + newBillList.size());
            logger.info("MyTaskSplitOrder：newOmBillList size:" + newOmBillList.size());
            // 保存生产工单
            if (newBillList.size() > 0) {
                // Entries were removed while building the bill, so seq is renumbered 1..n in
                // collection order before saving.
                for (DynamicObject newOrder : newBillList) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        // For example after one zero-quantity child is dropped, the remaining
                        // entries become seq 1 and 2.
                        entry.set("seq", (i + 1));
                        // 计算未汇报数量
                        updateUnReportQty(entry);
                    }
                }
                // Saves all production bills in one call within the first transaction.
                SaveServiceHelper.save(newBillList.toArray(new DynamicObject[newBillList.size()]));
                logger.info("MyTaskSplitOrder：工单保存");
            }
            // 保存委外工单
            if (newOmBillList.size() > 0) {
                // Outsourcing entries are renumbered the same way but skip the unreported-quantity
                // update.
                for (DynamicObject newOrder : newOmBillList) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        entry.set("seq", (i + 1));
                    }
                }
                SaveServiceHelper.save(newOmBillList.toArray(new DynamicObject[newOmBillList.size()]));
                logger.info("MyTaskSplitOrder：委外工单保存");
            }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // Cleared only when the second transaction throws; the finally block uses it to decide
        // whether saved bills must be deleted.
        boolean issucess = true;
        // A separate new transaction: a failure here cannot undo the already committed saves,
        // which is why new bills are deleted in the finally block instead.
        TXHandle tx = TX.requiresNew("splitOrder-genstock-technics");
        try {
            // 更新老工单对象
            Collection<DynamicObject> valueCollection = updateMap.values();
            // Each source bill appears once because updateMap is keyed by bill primary key, even
            // if several rows split it.
            List<DynamicObject> updateBillList = new ArrayList<DynamicObject>(valueCollection);
            if (updateBillList.size() > 0) {
                // Also passes the entries whose end work time must be updated, collected in
                // updateSrcMftOrder.
                orderSplitTask.updateOrderBills(updateBillList, orderEntryIdsForUpdateEndWorkTime);
            }

            // 5.拆分后保存拆分血量表数据,更新下阶工单父工单为最新值
            if (orderEntryIds.size() > 0) {
                // 清除分录实体的缓存
                DynamicObjectCollection entryEntity  = mftorderBillForPks[0].getDynamicObjectCollection("treeentryentity");
                // orderEntryIds is non-empty only after a source bill was loaded, so index 0
                // exists; the entity type is taken from its first entry.
                if(!entryEntity.isEmpty()) {
                    IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                    // Removes cached data for the entry entity type before the stock and technics
                    // steps run on the updated source entries.
                    cacheManager.removeByDt();
                }

                // 生产订单创建库存分录
                if (StringUtils.equals("mps_scheduleplan", splitModel.getMftorderF7())) {
                    // 6.产生拆分血量标,保存拆分记录数据
                    StockCulUtils.generateStockByOrderMps(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap,
                        manftechInfos, splitModel);

                    // The schedule-plan variants take the same collected maps as the standard
                    // ones.
                    OrderSplitTechnicsHelper.orderSpiltTechnicsBillMps(orderEntryIds, newOrderEntryMap, newOrderMap,
                        orderEntryMap, oldOrderMap, splitModel);
                } else {
                    // 6.产生拆分血量标,保存拆分记录数据
                    StockCulUtils.generateStockByOrder(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap,
                        manftechInfos, splitModel);
                    OrderSplitTechnicsHelper.orderSpiltTechnicsBill(orderEntryIds, newOrderEntryMap, newOrderMap,
                        orderEntryMap, oldOrderMap, splitModel);
                }
                // Writes the split records for both branches; splitMap supplies the split reason
                // keyed by new main-entry id.
                StockCulUtils.splitLog(orderEntryIds, newOrderEntryMap, newOrderMap, oldOrderMap, splitMap, splitModel);

            }
        } catch (Exception e) {
            // Marks the second transaction for rollback and rethrows after the finally block has
            // run its compensation.
            tx.markRollback();
            issucess = false;
            throw e;
        } finally {
            // Closes the handle first so the rollback completes before the delete operations run.
            tx.close();
            // 7.不成功的话，新的工单需要回滚删除；并输出日志
            if (!issucess) {
                logger.error("MyTaskSplitOrder：工单回滚");
                // Delete options set ishasright to false and ignore warnings and interactive
                // prompts, so the compensation runs without user input.
                OperateOption create = OperateOption.create();
                create.setVariableValue("ishasright", "false");
                create.setVariableValue("ignorewarn", "true");
                create.setVariableValue("ignoreinteraction", "true");
                if (newBillList.size() > 0) {
                    // Deletes the production bills saved in the first transaction.
                    OperationResult executeOperate =
                        OperationServiceHelper.executeOperate("delete", "pom_mftorder",
                            newBillList.toArray(new DynamicObject[newBillList.size()]), create);
                    logger.info("MyTaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                    // A failed delete is only logged; the original exception still propagates to
                    // run.
                    if (!executeOperate.isSuccess()) {
                        logger.error(String.format(
                            ResManager.loadKDString("回滚工单异常：%1$s", "TaskSplitOrder_15", "bd-mpdm-business", new Object[] {}),
                            OrderOpUtils.getErrDetail(executeOperate)));
                    }
                }

                // 处理委外工单
                if (newOmBillList.size() > 0) {
                    // Outsourcing bills are deleted by a separate operation because they belong to
                    // om_mftorder.
                    logger.info("MyTaskSplitOrder：newOmBillList size: " + newOmBillList.size());
                    OperationResult executeOperate =
                        OperationServiceHelper.executeOperate("delete", "om_mftorder",
                            newOmBillList.toArray(new DynamicObject[newOmBillList.size()]), create);
                    logger.info("MyTaskSplitOrder：executeOperate:" + OrderOpUtils.getErrDetail(executeOperate));
                    if (!executeOperate.isSuccess()) {
                        logger.error(String.format(
                            ResManager.loadKDString("回滚工单异常：%1$s", "TaskSplitOrder_15", "bd-mpdm-business", new Object[] {}),
                            OrderOpUtils.getErrDetail(executeOperate)));
                    }
                }
            }
        }
        // Raises the audit material recalculation event only when source entries and orders were
        // changed; the payload carries the id sets plus fixed flags and the split model's mode
        // type.
        if (!orderEntryIdsForUpdate.isEmpty() && !orderIdsForUpdate.isEmpty()) {
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIdsForUpdate);
            calparam.put("orderids", orderIdsForUpdate);
            calparam.put("operate", "audit");
            calparam.put("iscloseorder", "0");
            calparam.put("modetype", splitModel.getModetype());
            calparam.put("isautocal", "0");
            calparam.put("isautoflag", "0");
            // Serialised with fastjson, so the Long sets become JSON arrays in the event payload.
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("auditCalMaterial", jsonString);
        }

        // Raises orderSplitExpand with just the changed source entry ids.
        if (!orderEntryIdsForUpdate.isEmpty()) {
            Map<String, Object> calparam = new HashMap<>();
            calparam.put("orderentryids", orderEntryIdsForUpdate);
            String jsonString = JSON.toJSONString(calparam);
            EventServiceHelper.triggerEventSubscribe("orderSplitExpand", jsonString);
        }

        // 远程调用MRP来同步工单相关的实体信息
        ThreadPools.executeOnce("TaskSplitOrder_Operate", () -> {
            // Runs once on a pool thread after this method returns; exceptions are only logged, so
            // an MRP sync failure does not affect the split result.
            try {
                // Only production bills are passed; an empty array is sent when no production bill
                // was created.
                DispatchServiceHelper.invokeBizService("mmc", "mrp", "INetChangeSynService",
                    "synSplitManuFactureOrderRecords", new Object[] {newBillList.toArray(new DynamicObject[0])});
            } catch (Exception ex) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        });

    }

    // 设置生产版本
    private void setManuVersion(Set<DynamicObject> newBillList, Set<DynamicObject> neworderList,
        Map<Object, Boolean> newBillMap) {
        // Chooses new bills whose transaction type requires a version or, for every bill, when
        // plan scope is enabled, then stamps each entry with its looked-up production version.
        Set<DynamicObject> saveBills = new HashSet<>(newBillList.size());
        // Unboxed directly, so the remote call must return a Boolean.
        boolean isEnablePlanScope = (Boolean)DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
            "IPlanScopeService", "isEnablePlanScope", new Object[] {});
        if (neworderList.size() > 0) {
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                // A version is looked up only for bills whose transaction type has versionreq set,
                // unless plan scope is enabled.
                if (transactiontype.getBoolean("versionreq") || isEnablePlanScope) {
                    saveBills.add(newOrder);
                }
            }
        }

        // 获取生产版本数据
        Map<Long, Long> filterManuVersion = getManuVersionData(saveBills);
        // When no entry got a version, no bill is changed at all, including the clearing below.
        if (filterManuVersion.size() > 0) {
            // 查询生产版本数据
            Map<Object, DynamicObject> manuversions =
                MsManuVersionQueryHelper.getDataCacheBySet(new HashSet<>(filterManuVersion.values()));

            // Reapplies the same filter as above, so only the bills sent for lookup are changed.
            for (DynamicObject newOrder : neworderList) {
                DynamicObject transactiontype = newOrder.getDynamicObject("transactiontype");
                if (transactiontype.getBoolean("versionreq") || isEnablePlanScope) {
                    DynamicObjectCollection entrys = newOrder.getDynamicObjectCollection("treeentryentity");
                    for (int i = 0; i < entrys.size(); i++) {
                        DynamicObject entry = entrys.get(i);
                        // Looks up by new entry id, which createNewMftOrder assigned from the
                        // pre-generated key list.
                        Long manuVersionId = filterManuVersion.get(entry.getLong("id"));
                        // An id of 0 is treated like no version.
                        if (manuVersionId != null && !manuVersionId.equals(0L)) {
                            DynamicObject manuVersion = manuversions.get(manuVersionId);
                            entry.set("manuversion", manuVersion);
                            if (manuVersion != null) {
                                entry.set("scheduler", manuVersion.get("person"));
                                entry.set("bomid", manuVersion.get("bom"));
                                entry.set("processroute", manuVersion.get("processroute"));
                                // Skips the clearing below once the version's person, bom and
                                // process route are copied.
                                continue;
                            }
                        }
                        // Reached when the entry has no version or its record was not found; all
                        // four fields are then emptied, for example clearing bomid set by the
                        // push.
                        entry.set("manuversion", null);
                        entry.set("scheduler", null);
                        entry.set("bomid", null);
                        entry.set("processroute", null);
                    }
                }
            }
        }
    }

    /**
     * Builds one request per entry of the chosen bills, fetches versions in one batch, and returns
     * new entry id mapped to the first version id found.
     */
    private Map<Long, Long> getManuVersionData(Set<DynamicObject> saveBills) {
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (DynamicObject order : saveBills) {
            // Organisation id is taken from the bill head and sent with every entry's request.
            Long orgId = order.getDynamicObject("org").getLong("id");
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (int i = 0; i < entrys.size(); i++) {
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("bizorg", orgId);
                DynamicObject entry = entrys.get(i);
                // 物料信息ID
                Object materialInfoId = entry.getDynamicObject("material").getPkValue();
                paramMap.put("materialInfo", materialInfoId);
                // 物料ID
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();
                paramMap.put("material", materialId);
                // 取BOM最新版本
                entry.getDate("expendbomtime");
                // The BOM date sent is the current time, so the latest BOM version is matched.
                paramMap.put("bomdate", new Date());
                // 基本单位数量
                BigDecimal qtyDec = entry.getBigDecimal("baseqty");
                paramMap.put("qty", qtyDec);
                // 工作中心
                DynamicObject workCenterDyn = entry.getDynamicObject("workcenter");
                if (workCenterDyn != null) {
                    paramMap.put("workcenter", workCenterDyn.getPkValue());
                }
                // 配置属性
                DynamicObject configureDyn = entry.getDynamicObject("configuredcode");
                if (configureDyn != null) {
                    paramMap.put("configure", configureDyn.getPkValue());
                }
                // 辅助属性
                DynamicObject auxPropertyDyn = entry.getDynamicObject("auxproperty");
                if (auxPropertyDyn != null) {
                    paramMap.put("auxproperty", auxPropertyDyn.getPkValue());
                }
                // Workcenter, configure and auxproperty are added only when present, so requests
                // differ in their keys.
                params.add(paramMap);
            }
        }
        Map<Object, Map<Object, Set<DynamicObject>>> versionMap = new HashMap<>(16);
        // The remote call runs only when at least one entry exists.
        if (params != null && params.size() > 0) {
            versionMap = (Map<Object, Map<Object, Set<DynamicObject>>>)DispatchServiceHelper.invokeBizService("bd",
                "mpdm", "IAutoSetManuVersionService", "getBatchManuVersion", new Object[] {params});
        }

        // Result keyed by new entry id; entries with no version are simply absent.
        Map<Long, Long> filterManuVersion = new HashMap<>(16);
        for (DynamicObject order : saveBills) {
            long bizeOrg = order.getDynamicObject("org").getLong("id");
            // An empty response skips every bill, leaving the map empty.
            if (versionMap.size() == 0) {
                continue;
            }
            // The response is nested by organisation id, then material master id.
            Map<Object, Set<DynamicObject>> versionResMap = versionMap.get(bizeOrg);
            DynamicObjectCollection entrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : entrys) {
                Object materialId = entry.getDynamicObject("materielmasterid").getPkValue();
                // 一个materialId 可能返回多条数据，取第一条
                Set<DynamicObject> versions = versionResMap.get(materialId);
                if (versions != null && versions.size() > 0) {
                    DynamicObject version = (DynamicObject)versions.toArray()[0];
                    filterManuVersion.put(entry.getLong("id"), version.getLong("id"));
                }
            }
        }

        return filterManuVersion;
    }

    // 生成下推各类工单主子单据的pk值,Map<实体,List<Long>>
    private Map<String, List<Long>> genNewOrderPkValues(List<DynamicObject> billEntryList,
        DynamicObject[] mftorderBillForPks) {

        // 计算源工单单据新生成子工单数据id数量
        int newPomEntryNum = countNewEntryIdNum("P", billEntryList, mftorderBillForPks);

        // 计算源委外工单单据新生成子工单数据id数量
        int newOmEntryNum = countNewEntryIdNum("O", billEntryList, mftorderBillForPks);

        // One key range per order entity, sized by countNewEntryIdNum; the bill head ids are also
        // taken from these lists.
        List<Long> pkPomValues = genPkValues(newPomEntryNum, "pom_mftorder");
        List<Long> pkOmValues = genPkValues(newOmEntryNum, "om_mftorder");

        // Stored under pkPomValues and pkOmValues, the keys getPkValue reads.
        Map<String, List<Long>> pkMap = new HashMap<String, List<Long>>(16);
        pkMap.put("pkPomValues", pkPomValues);
        pkMap.put("pkOmValues", pkOmValues);
        return pkMap;
    }

    /**
     * 依据工单类型从主键维护Map中取新的主键值
     * 
     * @param orderType 单据类型
     * @param pkMap
     * @return 新的主键值
     */
    private Long getPkValue(String orderType, Map<String, List<Long>> pkMap) {
        // Returns the next unused id for the entity and advances its cursor; the cursors are
        // instance fields, so ids stay unique across all bills built in this run.
        long pkvalue = 0;
        if ("pom_mftorder".equals(orderType)) {
            // Reading past the list throws IndexOutOfBoundsException, so the count from
            // countNewEntryIdNum must cover every head and entry id requested.
            pkvalue = pkMap.get("pkPomValues").get(pkValuePomConner);
            pkValuePomConner++;
        } else if ("om_mftorder".equals(orderType)) {
            pkvalue = pkMap.get("pkOmValues").get(pkValueOmConner);
            pkValueOmConner++;
        }
        // Any other entity name returns 0 and consumes no id.
        return pkvalue;
    }

    /**
     * Sets unreportqty to qty minus reported plus repaired, floored at zero; a null report or
     * repair counts as zero. Example: qty 10, reported 12, repaired 1 gives -1, stored as 0.
     */
    private void updateUnReportQty(DynamicObject entry) {
        // 重新设置未汇报数量
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal reportQty = (entry.get("reportqty") == null) ? BigDecimal.ZERO : entry.getBigDecimal("reportqty");
        BigDecimal repairQty = (entry.get("repairqty") == null) ? BigDecimal.ZERO : entry.getBigDecimal("repairqty");
        BigDecimal unReportQty = (qty.subtract(reportQty)).add(repairQty);
        unReportQty = unReportQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unReportQty;
        entry.set("unreportqty", unReportQty);
    }

    /**
     * 读取源工单数据，封装常用属性数据
     * 
     * @param mftorderBillForPks
     * @param srcOrderEntryQtyMap
     * @param srcEntryfIdAndSeparableqtyMap
     * @param srcEntryIdInSplitEntrys
     * @param srcNonMainProEntryIds
     */
    private void packgeCommonInfo(DynamicObject[] mftorderBillForPks,
        Map<Object, Map<String, BigDecimal>> srcOrderEntryQtyMap, Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap,
        Set<Long> srcEntryIdInSplitEntrys, Set<Long> srcNonMainProEntryIds) {
        // 存放生产单据待拆分的数量
        for (DynamicObject mftorderBill : mftorderBillForPks) {
            // Runs over every entry of each loaded bill, not only the split ones, so quantity data
            // and separable amounts exist for child entries too.
            DynamicObjectCollection mftorderBillEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderBillEntry : mftorderBillEntrys) {
                DynamicObject unit = mftorderBillEntry.getDynamicObject("unit");
                DynamicObject baseUnit = mftorderBillEntry.getDynamicObject("baseunit");
                DynamicObject material = mftorderBillEntry.getDynamicObject("material");
                if (null != material) {
                    // Unit conversion needs the material master, so the entry's material is
                    // replaced by its masterid record.
                    material = material.getDynamicObject("masterid");
                }
                // 计数：源分录计划生产数量-源分录汇报数量，源分录的计划生产基本数量-源分录备料数量
                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");
                BigDecimal rptqty = mftorderBillEntry.getBigDecimal("rptqty");
                // First limit: planned quantity not yet reported.
                BigDecimal rptMin = qty.subtract(rptqty);
                BigDecimal purqty = mftorderBillEntry.containsProperty("purpushqty")
                    ? mftorderBillEntry.getBigDecimal("purpushqty") : BigDecimal.ZERO;
                // Third limit: planned quantity not yet pushed to purchasing; entities without
                // purpushqty use zero.
                BigDecimal purMin = qty.subtract(purqty);
                BigDecimal baseQty = mftorderBillEntry.getBigDecimal("baseqty");
                BigDecimal stockBaseQty = mftorderBillEntry.getBigDecimal("stockqty");
                // Second limit: base quantity not yet stocked, converted back into the entry unit.
                BigDecimal stockMin = BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit,
                    baseQty.subtract(stockBaseQty), unit);
                logger.info(String.format(
                    "rptMin:%s,stockMin:%s," + "material,%s,baseUnit:%s,unit:%s,baseQty:%s,stockBaseQty:%s",
                    rptMin, stockMin, (material == null ? "" : material.getPkValue().toString()),
                    (baseUnit == null ? "" : baseUnit.getPkValue().toString()),
                    (unit == null ? "" : unit.getPkValue().toString()), baseQty, stockBaseQty));
                // Separable quantity is the smallest of the three limits, floored at zero; for
                // example qty 100, reported 20, unstocked 70 and unpurchased 100 give 70.
                BigDecimal quantitySplitQty = rptMin.min(stockMin).min(purMin);
                quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;

                // Raw quantities kept per entry so calRemainingSplittableQuantity and
                // calQuantitySplitQty can recompute without reloading.
                Map<String, BigDecimal> qtyMap = new HashMap<String, BigDecimal>(16);
                qtyMap.put("qty", mftorderBillEntry.getBigDecimal("qty"));
                qtyMap.put("rptqty", mftorderBillEntry.getBigDecimal("rptqty"));
                qtyMap.put("baseqty", mftorderBillEntry.getBigDecimal("baseqty"));
                qtyMap.put("stockqty", mftorderBillEntry.getBigDecimal("stockqty"));
                qtyMap.put("purpushqty", mftorderBillEntry.containsProperty("purpushqty")
                    ? mftorderBillEntry.getBigDecimal("purpushqty") : BigDecimal.ZERO);
                srcOrderEntryQtyMap.put(mftorderBillEntry.getPkValue(), qtyMap);
                // 存放工单子单id与子单可拆分数量
                srcEntryfIdAndSeparableqtyMap.put(mftorderBillEntry.getPkValue(), quantitySplitQty);
                logger.info(String.format("PkValue:%s,quantitySplitQty:%s", mftorderBillEntry.getPkValue().toString(),
                    quantitySplitQty));
                // 批量获取生产工单待拆分子工单非主产品分录数据
                long entryPid = mftorderBillEntry.getLong("pid");
                // An entry whose parent id is a split entry is a child product of that entry and
                // is added to the id set for the F7 lookup.
                if (null != mftorderBillEntry && srcEntryIdInSplitEntrys.contains(entryPid)) {
                    srcNonMainProEntryIds.add(mftorderBillEntry.getLong("id"));
                }
            }
        }
    }

    /**
     * 通过源单据分录id查询单据（matchIdFlag为false时按源拆分分录匹配下推后单据）
     * 
     * @param mftorderBillForPks
     * @param srcEntryId
     * @param matchIdFlag
     * @return
     */
    private DynamicObject matchOrderBill(List<DynamicObject> mftorderBillForPks, Long srcEntryId, boolean matchIdFlag) {
        // With matchIdFlag true, finds the loaded source bill holding the entry id; with false,
        // finds the pushed bill whose entry points back to that source entry through
        // srcsplitbillseq.
        DynamicObject mftorderBill = null;
        for (DynamicObject mftorderBillForPk : mftorderBillForPks) {
            if (null == mftorderBillForPk) {
                continue;
            }
            DynamicObjectCollection mftorderBillForPkEntrys =
                mftorderBillForPk.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderBillForPkEntry : mftorderBillForPkEntrys) {
                Long mftorderBillForPkEntryId = mftorderBillForPkEntry.getLong("id");
                if (!matchIdFlag) {
                    DynamicObject srcsplitbillseq = mftorderBillForPkEntry
                        .getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
                    if (null != srcsplitbillseq) {
                        mftorderBillForPkEntryId = srcsplitbillseq.getLong("id");
                    }
                }
                if (srcEntryId.equals(mftorderBillForPkEntryId)) {
                    mftorderBill = mftorderBillForPk;
                    // break leaves only the entry loop, so when several bills match, the last one
                    // in list order is returned.
                    break;
                }
            }
        }
        return mftorderBill;
    }

    /**
     * 插入血量表数据准备
     * 
     * @param srcEntryIdObj
     * @param newMftOrderBill
     * @param mftorderBill
     */
    private void packageArgsForNextStep(Object srcEntryIdObj, DynamicObject newMftOrderBill,
        DynamicObject mftorderBill) {
        // 存储源工单子单id
        orderEntryIds.add(srcEntryIdObj);

        // 存储对应的新生成数据包
        List<DynamicObject> newOrderEntryList = newOrderEntryMap.get(srcEntryIdObj);
        // One list per source entry; a second row on the same entry adds its new entries to the
        // existing list.
        if (null == newOrderEntryList) {
            newOrderEntryList = new ArrayList<DynamicObject>(10);
        }
        DynamicObjectCollection newOrderEntrys = newMftOrderBill.getDynamicObjectCollection("treeentryentity");

        // 注意一定把主产品子单的主键信息加进去，否则在创建库存分录会出错
        for (DynamicObject newOrderEntry : newOrderEntrys) {
            if (null != newOrderEntry) {
                Object newEntryId = newOrderEntry.getPkValue();
                String newMftOrderEntryProducttype = newOrderEntry.getString("producttype");
                // Main products (C) go under the split source entry, which the stock step needs
                // for the main entry's key.
                if (StringUtils.equals("C", newMftOrderEntryProducttype)) {
                    // 如果是主产品
                    newOrderEntryList.add(newOrderEntry);
                } else {
                    // 如果是非主产品
                    DynamicObject srcsplitbillseqObj =
                        newOrderEntry.getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
                    // A child product is filed under its own source child entry id, taken from
                    // srcsplitbillseq.
                    if (null != srcsplitbillseqObj) {
                        List<DynamicObject> nonMainEntryList = newOrderEntryMap.get(srcsplitbillseqObj.get("id"));
                        if (null == nonMainEntryList) {
                            nonMainEntryList = new ArrayList<DynamicObject>(10);
                            // The first time a source child appears, its id and source bill are
                            // also registered so the stock steps treat it as a split source.
                            orderEntryIds.add(srcsplitbillseqObj.get("id"));
                            oldOrderMap.put(srcsplitbillseqObj.get("id"), mftorderBill);
                        }
                        nonMainEntryList.add(newOrderEntry);
                        newOrderEntryMap.put(srcsplitbillseqObj.get("id"), nonMainEntryList);
                    }
                }

                // Every new entry id, main or child, maps to the new bill for the later lookups.
                newOrderMap.put(newEntryId, newMftOrderBill);
            }
        }
        newOrderEntryMap.put(srcEntryIdObj, newOrderEntryList);

        // 存储原工单主信息及其子单据体主产品分录map数据
        DynamicObjectCollection oldOrderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
        // Only the source main-product entry is stored, keyed by the split source entry id.
        for (DynamicObject oldOrderEntry : oldOrderEntrys) {
            if (null != oldOrderEntry && srcEntryIdObj.equals(oldOrderEntry.getPkValue())
                && StringUtils.equals("C", oldOrderEntry.getString("producttype"))) {
                orderEntryMap.put(srcEntryIdObj, oldOrderEntry);
            }
        }

        // Registered after the loop, so the main source entry always maps to its source bill.
        oldOrderMap.put(srcEntryIdObj, mftorderBill);

    }

    /**
     * 生成pk值
     * 
     * @param size
     * @param entityName
     * @return
     */
    private List<Long> genPkValues(int size, String entityName) {
        // Draws the ids from the entry-level key sequence of the entity; the same list later
        // supplies the bill head id too.
        ORM orm = ORM.create();
        long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", size);
        // Longs.asList returns a fixed-size list view of the array, read only by index in
        // getPkValue.
        return Longs.asList(genLongIds);
    }

    /**
     * 计算源工单单据新生成子工单数据id数量
     * 
     * @param splitType
     * @param billEntryList
     * @param mftorderBillForPks
     */
    private int countNewEntryIdNum(String splitType, List<DynamicObject> billEntryList,
        DynamicObject[] mftorderBillForPks) {
        // Counts, for rows of one split type, the source entry and its children in the loaded
        // bills, then adds the total row count for the heads.
        int result = 0;
        // An empty or null row list yields 0, so no ids are generated for that entity.
        if (null != billEntryList && billEntryList.size() > 0) {
            for (DynamicObject billEntry : billEntryList) {
                Long srcEntryId = billEntry.getLong("splitmftorderentryid");
                String entrySplitType = billEntry.getString("splittype");
                if (null != srcEntryId && splitType.equals(entrySplitType)) {
                    for (DynamicObject mftorderBill : mftorderBillForPks) {
                        if (null != mftorderBill) {
                            DynamicObjectCollection entrys =
                                mftorderBill.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject entry : entrys) {
                                if (null != entry) {
                                    Long entryId = entry.getLong("id");
                                    Long entryPId = entry.getLong("pid");
                                    // Counts the split entry itself or any entry whose parent id
                                    // is it; for example an entry with two children adds 3 for one
                                    // row.
                                    if (entryId.equals(srcEntryId) || srcEntryId.equals(entryPId)) {
                                        // The total row count is added after the loop, so with
                                        // that example and two rows in all the result is 3 plus 2.
                                        result++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // 要加上billEntryList列表的条数
            result = result + billEntryList.size();
        }
        return result;
    }

    /**
     * 检查源单信息
     * 
     * @param mftorderBill
     * @param mftentryPkvalus
     * @param mftentryOmPkvalus
     * @param orderEntryIdsInUnAuditXmftorderBill
     * @param orderEntryIdsInUnAuditXmftstockBill
     * @param res
     * @param splitEntry
     * @param srcEntryfIdAndSeparableqtyMap
     * @param actSplitQtyMap
     * @param stockBillCol
     * @param transferMap
     * @param techBillcol
     * @return
     */
    private boolean checkInfo(DynamicObject mftorderBill, Set<Long> mftentryPkvalus, Set<Long> mftentryOmPkvalus,
        Set<Long> orderEntryIdsInUnAuditXmftorderBill, Set<Long> orderEntryIdsInUnAuditXmftstockBill,
        Map<DynamicObject, String> res, DynamicObject splitEntry, Map<Object, BigDecimal> srcEntryfIdAndSeparableqtyMap,
        Map<Long, BigDecimal> actSplitQtyMap, DynamicObject[] stockBillCol, Map<Long, BigDecimal> transferMap,
        DynamicObject[] techBillcol) {
        // Runs every validator for the split entry and appends each message, so all reasons are
        // reported at once; true means the row may proceed.
        boolean result = Boolean.TRUE;
        if (null != mftorderBill && null != splitEntry) {
            Long orderEntryId = splitEntry.getLong("splitmftorderentryid");
            String splitType = splitEntry.getString("splittype");
            DynamicObjectCollection mftorderEntrys = mftorderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject mftorderEntry : mftorderEntrys) {
                if (null != mftorderEntry) {
                    Long entryId = mftorderEntry.getLong("id");
                    // Only the entry being split is checked; the method returns inside this
                    // branch.
                    if (orderEntryId.equals(entryId)) {
                        // 1.检查当前拆分分录在各拆分区间下拆分数量总数是否超出计划生产数量
                        String allSplitInfo = OrderSplitValidateService.checkAllSplitInfo(mftorderEntry, actSplitQtyMap,
                            mftorderBill.getDynamicObjectType().getDisplayName().getLocaleValue());
                        if (StringUtils.isNotBlank(allSplitInfo)) {
                            this.dealErrorResult(splitEntry, res, allSplitInfo);
                        }

                        // 协同规划对计划状态的判断
                        String dispatchSource = orderSplitTask.getSplitModel().getMforder();
                        // Plan status is checked only when the split source is mps_scheduleplan.
                        if (StringUtils.equals("mps_scheduleplan", dispatchSource)) {
                            String planStatusInfo =
                                OrderSplitValidateService.checkOrderPlanStatus(mftorderBill, mftorderEntry, splitEntry);
                            if (StringUtils.isNotBlank(planStatusInfo)) {
                                this.dealErrorResult(splitEntry, res, planStatusInfo);
                            }
                        }

                        // 检查正向生产是否跟未审核的联副产品通知单存在关联
                        String unAuditXmftorderInfo = OrderSplitValidateService
                            .checkUnAuditXmftorderInfo(mftorderEntry, orderEntryIdsInUnAuditXmftorderBill);
                        if (StringUtils.isNotBlank(unAuditXmftorderInfo)) {
                            this.dealErrorResult(splitEntry, res, unAuditXmftorderInfo);
                        }

                        // 检查正向生产是否跟未审核的联副产品入库单存在关联
                        String unAuditXmftstockInfo = OrderSplitValidateService
                            .checkUnAuditXmftstockInfo(mftorderEntry, orderEntryIdsInUnAuditXmftstockBill);
                        if (StringUtils.isNotBlank(unAuditXmftstockInfo)) {
                            this.dealErrorResult(splitEntry, res, unAuditXmftstockInfo);
                        }

                        // 同时校验mo_sfcma和工艺信息是否正确
                        String checkSfcMaInfo = "";
                        // P and O rows use different technics validators and failure sets,
                        // matching the two push paths.
                        if ("P".equals(splitType)) {
                            checkSfcMaInfo = OrderSplitValidateService.checkSfcMaInfo(mftorderEntry, mftentryPkvalus);
                        } else if ("O".equals(splitType)) {
                            checkSfcMaInfo = OrderSplitValidateService.checkSfcOmMaInfo(mftorderEntry, mftentryOmPkvalus);
                        }

                        if (StringUtils.isNotBlank(checkSfcMaInfo)) {
                            this.dealErrorResult(splitEntry, res, checkSfcMaInfo);
                        }
                        // 检查分录状态
                        String checkOrderEntrysStatus = OrderSplitValidateService.checkOrderEntrysStatus(mftorderEntry);
                        if (StringUtils.isNotBlank(checkOrderEntrysStatus)) {
                            this.dealErrorResult(splitEntry, res, checkOrderEntrysStatus);
                        }
                        // 同时校验分录数量信息
                        DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol,
                            orderEntryId);
                        String opName = ResManager.loadKDString("拆分工单", "TaskSplitOrder_10", "bd-mpdm-business",
                            new Object[] {});
                        String checkOrderEntryQty = "";
                        if ("P".equals(splitType)) {
                            checkOrderEntryQty = OrderSplitValidateService.checkOrderEntryQtyNew(mftorderEntry,
                                mftorderBill, transferMap, techBill, opName);
                        } else if ("O".equals(splitType)) {
                            checkOrderEntryQty = OrderSplitValidateService.omCheckOrderEntryQtyNew(mftorderEntry,
                                mftorderBill, transferMap, techBill);
                        }
                        if (StringUtils.isNotBlank(checkOrderEntryQty)) {
                            // Quantity messages are prefixed with the source order name so the row
                            // explains which bill failed.
                            String info = String.format(ResManager.loadKDString(
                                "拆分工单的%1$s分录行%2$s", "TaskSplitOrder_11", "bd-mpdm-business", new Object[] {}),
                                orderSplitTask.getSplitModel().getMforderName(), checkOrderEntryQty);
                            this.dealErrorResult(splitEntry, res, info);
                        }
                        // 同时校验可拆分数量是否满足本次拆分需要
                        BigDecimal splitQty = splitEntry.getBigDecimal("splitqty");
                        // Current separable quantity for this source entry, already lowered by
                        // earlier passing rows in this run.
                        BigDecimal separableqty = srcEntryfIdAndSeparableqtyMap.get(mftorderEntry.getPkValue());
                        // Example: separable 70 with rows of 50 then 30; the first passes and
                        // leaves 20, the second fails here.
                        if (separableqty.compareTo(splitQty) < 0) {
                            logger.info(String.format("PkValue:%s,separableqty:%s,splitQty:%s",
                                mftorderEntry.getPkValue().toString(), separableqty, splitQty));
                            this.dealErrorResult(
                                splitEntry, res,
                                String.format(
                                    ResManager.loadKDString("拆分分录第%1$s行拆分数量不满足可拆分数量，拆分失败。",
                                        "TaskSplitOrder_7", "bd-mpdm-business", new Object[] {}),
                                    splitEntry.get("seq")));
                        } else if (StringUtils.isBlank(res.get(splitEntry))) {
                            // Deducted only when this row has no other error, so a failed row does
                            // not use up quantity.
                            srcEntryfIdAndSeparableqtyMap.put(mftorderEntry.getPkValue(), separableqty.subtract(splitQty));
                        }
                        // Any message recorded for this row, from these checks or earlier, makes
                        // the row fail.
                        if (StringUtils.isNotBlank(res.get(splitEntry))) {
                            result = Boolean.FALSE;
                        }
                        return result;
                    }
                }
            }
            // No entry in the bill matched the row's source id, so no check applied and the row
            // passes.
            return result;
        } else {
            return result;
        }
    }

    /**
     * 获取错误返回明细信息
     * 
     * @param billEntryDym
     * @param res
     * @param errroInfo
     */
    private void dealErrorResult(DynamicObject billEntryDym, Map<DynamicObject, String> res, String errroInfo) {
        // Appends a message to the row's result; a null row is ignored.
        if (null != billEntryDym) {
            String errorInfos = res.get(billEntryDym);
            if (StringUtils.isNotBlank(errorInfos)) {
                // The previous text loses its last character and is joined with a semicolon; for
                // example "X." plus "Y" becomes "X;Y".
                errroInfo = errorInfos.substring(0, errorInfos.length() - 1) + ";" + errroInfo;

            }
            res.put(billEntryDym, errroInfo);
        }

    }

    // 新工单构建回填（主体）
    private DynamicObject createNewMftOrder(DynamicObject mftorderBillNew, long srcEntryId, DynamicObject splitEntry,
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap, Map<String, List<Long>> pkMap,
        Map<Object, DynamicObject> loadf7Map, Map<Object, Map<String, BigDecimal>> srcOrderEntryMap,
        DynamicObject mftorderBill, Map<Object, Map<String, Object>> splitMap, Set<Long> nosplitNonmainEntryIds,
        Map<Object, Boolean> newBillMap) {
        // 1.新工单构建回填（主体）
        String orderType = mftorderBillNew.getDataEntityType().getName();

        // Ids of the source entry and its child entries in the source bill; pushed entries
        // pointing elsewhere are dropped below.
        List<Long> entryIds = OrderSpliteService.matchOrderEntryIdsInOrderBill(srcEntryId, mftorderBill);
        
        DynamicObjectCollection mftorderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");

        // When true, child entries listed in nosplitNonmainEntryIds are also dropped.
        boolean isprocedure = false;
        // 正向委外设置单据类型和事务类型
        if ("om_mftorder".equals(orderType)) {
            // 正向转委外，单据类型和事务类型取老单分录行的字段值
            mftorderBillNew.set("billtype", splitEntry.get("splitbilltype"));
            // The transaction type must end up non-null, since pakageNewMftOrderBillHead reads its
            // primary key.
            mftorderBillNew.set("transactiontype", splitEntry.get("splittransactiontype"));
        } else if ("pom_mftorder".equals(orderType) && "om_mftorder".equals(orderSplitTask.getSplitModel().getMforder())) {
            // 委外转正向，单据类型和事务类型 也取老单分录行的字段值
            mftorderBillNew.set("billtype", splitEntry.get("splitbilltype"));
            mftorderBillNew.set("transactiontype", splitEntry.get("splittransactiontype"));
        }

        DynamicObject transactiontype = mftorderBillNew.getDynamicObject("transactiontype");
        if (null != transactiontype) {
            isprocedure = transactiontype.getBoolean("isprocedure");
        }

        // 删除不参与拆分的非主产品分录
        Iterator<DynamicObject> it = mftorderBillEntrys.iterator();
        // Removes pushed entries with no source link, entries from other source entries, and, for
        // procedure transaction types, children that failed the technics check.
        while (it.hasNext()) {
            DynamicObject mftorderBillEntry = it.next();
            if (null != mftorderBillEntry) {
                DynamicObject srcsplitbillseq =
                    mftorderBillEntry.getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
                if (null == srcsplitbillseq || !entryIds.contains(srcsplitbillseq.getLong("id"))
                    || (isprocedure && nosplitNonmainEntryIds.contains(srcsplitbillseq.getLong("id")))) {
                    it.remove();
                    continue;
                }
                // Replaces the link with the record loaded from the F7 entity; an id missing from
                // loadf7Map sets the field to null.
                if (null != loadf7Map) {
                    // 非主产品回填源分录f7的值
                    mftorderBillEntry.set(orderSplitTask.getSplitModel().getSrcsplitbillseqKey(),
                        loadf7Map.get(srcsplitbillseq.getLong("id")));
                }
            }
        }
        // 从预生成的主键列表中取新工单主键
        long pkvalue = getPkValue(orderType, pkMap);
        // 包装新工单主信息
        pakageNewMftOrderBillHead(mftorderBillNew, pkvalue);
        // 包装新的工单分录信息
        long entryPkValueInMainPro = 0;
        // Each entry gets the next pre-generated id; a child's pid is the id of the most recent
        // main entry, so main entries must come before their children or pid is 0.
        DynamicObjectCollection newMftOrderEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");
        for (DynamicObject newMftOrderEntry : newMftOrderEntrys) {
            if (null != newMftOrderEntry) {
                String newMftOrderEntryProducttype = newMftOrderEntry.getString("producttype");
                Map<String, Object> splitMapTemp = new HashMap<String, Object>(16);
                // Main product: quantity, unit and aux quantity come straight from the split row.
                if (StringUtils.equals("C", newMftOrderEntryProducttype)) {
                    // 如果是主产品，就是正常处理
                    entryPkValueInMainPro = getPkValue(orderType, pkMap);
                    newMftOrderEntry.set("id", entryPkValueInMainPro);
                    pakageNewMftOrderEntryMainPro(newMftOrderEntry, splitEntry);
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    // splitMap is keyed by the new main-entry id and holds the split reason.
                    splitMap.put(entryPkValueInMainPro, splitMapTemp);
                }

                // 如果不是主产品
                if (!StringUtils.equals("C", newMftOrderEntryProducttype)) {

                    // 生成分录主键id,并设置主分录id
                    long entryPkValue = getPkValue(orderType, pkMap);
                    newMftOrderEntry.set("id", entryPkValue);
                    // Links the child to the new main entry just created, not to the source
                    // parent.
                    newMftOrderEntry.set("pid", entryPkValueInMainPro);

                    // Child quantity is scaled from the split row and capped by what remains on
                    // the source child.
                    pakageNewMftOrderEntryNonMainPro(newMftOrderEntry, splitEntry,
                        nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderEntryMap);
                    splitMapTemp.put("splitreason", splitEntry.get("splitreason"));
                    // Child rows write the same main-entry key, so splitMap holds one reason per
                    // main entry.
                    splitMap.put(entryPkValueInMainPro, splitMapTemp);
                }

                // Common recalculation runs for every entry after its quantity has been set.
                pakageNewMftOrderEntryCommon(newMftOrderEntry, splitEntry, srcEntryId, mftorderBillNew, newBillMap);
            }
        }

        // 检查完后，删掉数量为0的分录
        DynamicObjectCollection newOrderBillEntrys = mftorderBillNew.getDynamicObjectCollection("treeentryentity");

        // Entries that ended with zero quantity, such as a child with nothing left to split, are
        // removed; the ids already taken for them are not reused.
        Iterator<DynamicObject> itNew = newOrderBillEntrys.iterator();
        while (itNew.hasNext()) {
            DynamicObject mftorderBillEntry = itNew.next();
            if (null != mftorderBillEntry) {
                BigDecimal qty = mftorderBillEntry.getBigDecimal("qty");
                if (qty.compareTo(BigDecimal.ZERO) == 0) {
                    itNew.remove();
                }
            }
        }

        return mftorderBillNew;
    }

    // 包装新工单主信息
    private void pakageNewMftOrderBillHead(DynamicObject newMftOrderBill, long pkvalue) {
        // 生成新单据编号
        DynamicObject org = newMftOrderBill.getDynamicObject("org");
        // Bill number comes from the auto-number rule for the bill's organisation; with no
        // organisation or a blank result, the first 30 characters of a random UUID are used.
        String billNo = "";
        if (null != org) {
            String orgId = org.getString("id");
            billNo = JsonUtils.getAutoNumber(newMftOrderBill, orgId, newMftOrderBill.getDataEntityType().getName());
        }
        if (StringUtils.isBlank(billNo)) {
            billNo = UUID.randomUUID().toString().substring(0, 30);
        }

        // Head id comes from the same pre-generated list as entry ids.
        newMftOrderBill.set("id", pkvalue);
        newMftOrderBill.set("billno", billNo);
        // The new bill is saved in status A with audit fields cleared.
        newMftOrderBill.set("billstatus", "A");
        // 重新从缓存获取事务类型并赋值
        DynamicObject transaction = newMftOrderBill.getDynamicObject("transactiontype");
        // Reloads the full transaction type by primary key from cache so the later reads of
        // versionreq and isprocedure see the complete record.
        transaction = TransactionTypeQueryHelper.getDataCacheByID(transaction.getPkValue());
        newMftOrderBill.set("transactiontype", transaction);

        // Creator and modifier are the user of the context set in run.
        newMftOrderBill.set("creator", UserServiceHelper.getCurrentUser("id"));
        newMftOrderBill.set("createtime", new Date());
        newMftOrderBill.set("modifier", UserServiceHelper.getCurrentUser("id"));
        newMftOrderBill.set("modifytime", new Date());
        newMftOrderBill.set("auditor", null);
        newMftOrderBill.set("auditdate", null);

    }

    // 包装新工单分录共通信息
    private void pakageNewMftOrderEntryCommon(DynamicObject newMftOrderEntry, DynamicObject splitEntry, long srcEntryId,
        DynamicObject newMftOrderBill, Map<Object, Boolean> newBillMap) {
        // Plan quantity equals the entry quantity already set for main or child.
        BigDecimal qty = newMftOrderEntry.getBigDecimal("qty");
        newMftOrderEntry.set("planqty", qty);
        Object newOrderid = newMftOrderBill.getPkValue();

        DynamicObject org = newMftOrderBill.getDynamicObject("org");
        newMftOrderBill.getDynamicObject("transactiontype");

        // Each entry carries its new head bill number.
        newMftOrderEntry.set("headbillno", newMftOrderBill.getString("billno"));

        // 重新计算基本单位数量
        DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
        DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");
        DynamicObject mftmaterial = newMftOrderEntry.getDynamicObject("material");
        // Without a material, base quantity, limits and inspection flag keep their pushed values.
        if (null != mftmaterial) {
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            // Base quantity is converted from the entry quantity with the material's unit
            // conversion.
            BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);
            newMftOrderEntry.set("baseqty", baseQty);
            newMftOrderEntry.set("planbaseqty", baseQty);

            // 重新计算合格品报废数、入库上限/下限、报告上限/下限
            BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(newMftOrderEntry, org);
            newMftOrderEntry.set("estscrapqty", estscrapqty);
            BigDecimal highlimit = newMftOrderEntry.getBigDecimal("rcvinhighlimit");
            // Receipt upper limit = base quantity × (1 + rate/100), rounded to base unit
            // precision; for example 100 at 5 gives 105.
            BigDecimal inwarmax =
                baseQty.multiply(BigDecimal.ONE.add(highlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),
                    UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
            newMftOrderEntry.set("inwarmax", inwarmax);
            BigDecimal rcvinlowlimit = newMftOrderEntry.getBigDecimal("rcvinlowlimit");
            // Receipt lower limit uses 1 minus the rate, so 100 at 5 gives 95.
            BigDecimal inwarmin =
                baseQty.multiply(BigDecimal.ONE.subtract(rcvinlowlimit.movePointLeft(2))).setScale(
                    baseUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
            newMftOrderEntry.set("inwarmin", inwarmin);
            BigDecimal repmaxrate = newMftOrderEntry.getBigDecimal("repmaxrate");
            // Report limits use the entry quantity and entry unit precision instead of the base
            // values.
            BigDecimal repmaxqty =
                qty.multiply(BigDecimal.ONE.add(repmaxrate.movePointLeft(2))).setScale(unit.getInt("precision"),
                    UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
            newMftOrderEntry.set("repmaxqty", repmaxqty);
            BigDecimal repminrate = newMftOrderEntry.getBigDecimal("repminrate");
            BigDecimal repminqty =
                qty.multiply(BigDecimal.ONE.subtract(repminrate.movePointLeft(2))).setScale(unit.getInt("precision"),
                    UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));
            newMftOrderEntry.set("repminqty", repminqty);

            // 重新计算质检属性
            DynamicObject qualityorg = newMftOrderEntry.getDynamicObject("qualityorg");
            // With no quality organisation, 0 is passed when looking up the material's inspection
            // setting.
            long initOrgId = 0L;
            if (null != qualityorg) {
                initOrgId = qualityorg.getLong("id");
            }
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, initOrgId);
            newMftOrderEntry.set("isinspection", isinspection);
        }
        // Set from the split row first; the fallback below may reuse these values.
        newMftOrderEntry.set("warehouse", splitEntry.getDynamicObject("warehouse"));
        newMftOrderEntry.set("location", splitEntry.getDynamicObject("location"));

        newMftOrderEntry.set("planpreparetime", splitEntry.getDate("splitplanpreparetime"));
        newMftOrderEntry.set("planbegintime", splitEntry.getDate("splitplanbegintime"));
        newMftOrderEntry.set("planendtime", splitEntry.getDate("splitplanendtime"));

        // 工作中心是否被修改，如果是，则更新这个字段
        DynamicObject oldWorkCenter = newMftOrderEntry.getDynamicObject("workcenter");
        DynamicObject newWorkCenter = splitEntry.getDynamicObject("splitworkcenter");
        String oldWorkCenterId = (oldWorkCenter == null) ? ("0") : (oldWorkCenter.getPkValue().toString());
        String newWorkCenterId = (newWorkCenter == null) ? ("0") : (newWorkCenter.getPkValue().toString());

        // Reset per entry, so the flag stored for the bill reflects the last entry processed.
        newBillMap.put(newOrderid, Boolean.FALSE);
        // Workcenter ids are compared as strings with 0 standing for none, so changing from none
        // to a workcenter counts as changed.
        if (!oldWorkCenterId.equals(newWorkCenterId)) {
            newBillMap.put(newOrderid, Boolean.TRUE);
        }

        newMftOrderEntry.set("workcenter", newWorkCenter);
        // 分录计划状态
        newMftOrderEntry.set("planstatus", ManuBillPlanStatusEnum.PLAN.getValue());
        // 分录任务状态
        newMftOrderEntry.set("taskstatus", ManuBillTaskStatusEnum.NOBEGINWORK.getValue());
        // 分录业务状态
        newMftOrderEntry.set("bizstatus", ManuBillBizStatusEnum.NORMAL.getValue());
        // 分录领料状态
        newMftOrderEntry.set("pickstatus", ManuBillPickStatusEnum.NOBEGINWORK.getValue());

        String ordersrcbillid = splitEntry.getString("ordersrcbillid");
        newMftOrderEntry.set("sourceentryseq", ordersrcbillid);

        DynamicObject inwarDeptInSplitEntry = splitEntry.getDynamicObject("inwardept");
        DynamicObject warehouseInSplitEntry = splitEntry.getDynamicObject("warehouse");
        DynamicObject locationInSplitEntry = splitEntry.getDynamicObject("location");

        // When the split row has a source bill id, an empty or zero-id department, warehouse or
        // location falls back to the entry's current value.
        if (StringUtils.isNotBlank(ordersrcbillid)) {
            Long nullId = 0L;
            if (null == inwarDeptInSplitEntry || nullId.equals(inwarDeptInSplitEntry.getLong("id"))) {
                inwarDeptInSplitEntry = newMftOrderEntry.getDynamicObject("inwardept");
            }

            if (null == warehouseInSplitEntry || nullId.equals(warehouseInSplitEntry.getLong("id"))) {
                warehouseInSplitEntry = newMftOrderEntry.getDynamicObject("warehouse");
            }

            if (null == locationInSplitEntry || nullId.equals(locationInSplitEntry.getLong("id"))) {
                locationInSplitEntry = newMftOrderEntry.getDynamicObject("location");
            }
        }
        newMftOrderEntry.set("inwardept", inwarDeptInSplitEntry);
        // 非协同规划来源时，生产部门和入库部门取拆分分录的值
        if (!StringUtils.equals(orderSplitTask.getSplitModel().getMforder(), "mps_scheduleplan")) {
            newMftOrderEntry.set("producedept", splitEntry.getDynamicObject("splitproducedept"));
            newMftOrderEntry.set("inwardept", splitEntry.getDynamicObject("inwardept"));
        }
        newMftOrderEntry.set("warehouse", warehouseInSplitEntry);
        newMftOrderEntry.set("location", locationInSplitEntry);
        newMftOrderEntry.set("batchno", splitEntry.get("splitbatchno"));

        // 委外工单填充采购组织和供应商
        if ("om_mftorder".equals(newMftOrderBill.getDataEntityType().getName())) {
            // Purchase organisation and supplier are set only on outsourcing entries.
            newMftOrderEntry.set("purorg", splitEntry.getDynamicObject("splitpurorg"));
            newMftOrderEntry.set("supplier", splitEntry.getDynamicObject("splitsupplier"));
        }
    }

    /**
     * 主产品分录属性包装
     * 
     * @param newMftOrderEntry
     * @param splitEntry
     */
    private void pakageNewMftOrderEntryMainPro(DynamicObject newMftOrderEntry, DynamicObject splitEntry) {
        // Unit, quantity and aux quantity of the main entry come from the split row's split
        // fields.
        newMftOrderEntry.set("unit", splitEntry.getDynamicObject("splitunit"));
        BigDecimal qty = splitEntry.getBigDecimal("splitqty");
        newMftOrderEntry.set("qty", qty);
        newMftOrderEntry.set("auxptyqty", splitEntry.getBigDecimal("splitauxptyqty"));
    }

    /**
     * 非主产品分录属性包装
     * 
     * @param newMftOrderEntry
     * @param splitEntry
     * @param nonMainProSameSrcOrderEntrySplitQtyMap
     * @param srcOrderEntryMap 源单据分录数量
     */
    private void pakageNewMftOrderEntryNonMainPro(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap,
        Map<Object, Map<String, BigDecimal>> srcOrderEntryMap) {
        // Sets the child's quantity to the lower of the proportional amount and what remains on
        // its source child, then records it as pushed.
        if (null != newMftOrderEntry && null != splitEntry && null != nonMainProSameSrcOrderEntrySplitQtyMap) {
            DynamicObject srcsplitbillseqObj =
                newMftOrderEntry.getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
            if (null != srcsplitbillseqObj) {
                long srcsplitbillseq = srcsplitbillseqObj.getLong("id");

                // Quantities of the source child entry this new entry came from.
                Map<String, BigDecimal> srcOrderQtyMap = srcOrderEntryMap.get(srcsplitbillseq);

                // 主产品拆分系数
                long splitmftorderentryid = splitEntry.getLong("splitmftorderentryid");
                // Source main entry's quantities; its base quantity is the divisor of the
                // proportion.
                Map<String, BigDecimal> srcOrderMainProQtyMap = srcOrderEntryMap.get(splitmftorderentryid);
                BigDecimal mainBaseQty = srcOrderMainProQtyMap.get("baseqty");

                // 首次计算需要按主产品拆分系数计算下推数量
                BigDecimal quantitySplitQty = calQuantitySplitQty(newMftOrderEntry, splitEntry, srcOrderQtyMap, mainBaseQty);

                // 本次需要下推的数量如果大于剩余可拆分数量，直接下推剩余可拆分数量
                BigDecimal remainingSplittableQty = calRemainingSplittableQuantity(newMftOrderEntry, splitEntry,
                    nonMainProSameSrcOrderEntrySplitQtyMap, srcOrderQtyMap);

                // Example: source child 40, main base 100, row splitbaseqty 50 gives 20; with 40
                // remaining the child gets 20, and a third such row would get 0.
                BigDecimal realSplitQty = quantitySplitQty.min(remainingSplittableQty);
                newMftOrderEntry.set("qty", realSplitQty);

                DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
                DynamicObject auxptyUnit = newMftOrderEntry.getDynamicObject("auxptyunit");
                DynamicObject material = newMftOrderEntry.getDynamicObject("material");
                if (null != material) {
                    material = material.getDynamicObject("masterid");
                }

                // Aux quantity is converted from the final quantity, so it follows the cap.
                BigDecimal auxptyQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, realSplitQty, auxptyUnit);
                newMftOrderEntry.set("auxptyqty", auxptyQty);

                // 临时保存已下推分录数量
                BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);
                if (null == srcSplitQtyTotal) {
                    srcSplitQtyTotal = BigDecimal.ZERO;
                }

                // Running total per source child over all rows of this run; later rows on the same
                // child see less remaining.
                nonMainProSameSrcOrderEntrySplitQtyMap.put(srcsplitbillseq, srcSplitQtyTotal.add(realSplitQty));
            }
        }
    }

    /**
     * 本次需要下推的数量如果大于剩余可拆分数量，直接下推剩余可拆分数量
     * 
     * @param newMftOrderEntry
     * @param splitEntry
     * @param nonMainProSameSrcOrderEntrySplitQtyMap
     * @param srcOrderQtyMap 当前源单据
     *
     * @return
     */
    private BigDecimal calRemainingSplittableQuantity(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
        Map<Long, BigDecimal> nonMainProSameSrcOrderEntrySplitQtyMap, Map<String, BigDecimal> srcOrderQtyMap) {
        // Same three limits as packgeCommonInfo for the source child, minus what earlier rows
        // already pushed, floored at zero.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if (null != newMftOrderEntry && null != splitEntry && null != nonMainProSameSrcOrderEntrySplitQtyMap) {
            DynamicObject srcsplitbillseqObj =
                newMftOrderEntry.getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
            if (null != srcsplitbillseqObj) {
                long srcsplitbillseq = srcsplitbillseqObj.getLong("id");

                BigDecimal srcSplitQtyTotal = nonMainProSameSrcOrderEntrySplitQtyMap.get(srcsplitbillseq);
                if (null == srcSplitQtyTotal) {
                    srcSplitQtyTotal = BigDecimal.ZERO;
                }

                DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
                DynamicObject baseUnit = newMftOrderEntry.getDynamicObject("baseunit");
                DynamicObject material = newMftOrderEntry.getDynamicObject("material");
                if (null != material) {
                    material = material.getDynamicObject("masterid");
                }

                BigDecimal qty = srcOrderQtyMap.get("qty");
                BigDecimal rptqty = srcOrderQtyMap.get("rptqty");
                BigDecimal baseQty = srcOrderQtyMap.get("baseqty");
                BigDecimal purpushqty = srcOrderQtyMap.get("purpushqty");
                BigDecimal stockqty = srcOrderQtyMap.get("stockqty");
                // Example: limits 40, 35 and 40 with 20 already pushed leave 15.
                quantitySplitQty = qty.subtract(rptqty)
                    .min(BillUnitAndQtytHelper.getDesQtyConv(material, baseUnit, baseQty.subtract(stockqty), unit))
                    .min(qty.subtract(purpushqty))
                    .subtract(srcSplitQtyTotal);
                quantitySplitQty = quantitySplitQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : quantitySplitQty;
            }
        }
        return quantitySplitQty;
    }

    /**
     * 首次计算需要按主产品拆分系数计算下推数量
     * 
     * @param newMftOrderEntry
     * @param splitEntry
     * @param srcOrderQtyMap 当前源单据
     * @param mainBaseQty
     *
     * @return
     */
    private BigDecimal calQuantitySplitQty(DynamicObject newMftOrderEntry, DynamicObject splitEntry,
        Map<String, BigDecimal> srcOrderQtyMap, BigDecimal mainBaseQty) {
        // Returns zero when the entry has no unit, which then caps the child at zero.
        BigDecimal quantitySplitQty = BigDecimal.ZERO;
        if (null != newMftOrderEntry && null != splitEntry) {
            DynamicObject unit = newMftOrderEntry.getDynamicObject("unit");
            if (null != unit) {
                int precision = unit.getInt("precision");
                String precisionAccount = unit.getString("precisionaccount");
                // 本次源单据分录数量
                BigDecimal srcOrderEntryQty = srcOrderQtyMap.get("qty");
                // 非主产品分录拆分系数
                BigDecimal splitbaseqty = splitEntry.getBigDecimal("splitbaseqty");
                // 本次需要下推的数量 = 本次源单据分录数量*非主产品分录拆分系数/主产品拆分系数
                quantitySplitQty = srcOrderEntryQty.multiply(splitbaseqty).divide(mainBaseQty, precision,
                    PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
            }
        }
        return quantitySplitQty;
    }

    // 更新老工单（主体）
    public void updateSrcMftOrder(DynamicObject mftOrderBill, Map<DynamicObject, String> res,
        DynamicObject splitEntry, DynamicObject newMftOrderBill, Map<Long, BigDecimal> actSplitQtyMap) {
        // Subtracts what the new bill took from the source entry and its children, recomputing
        // limits; any failed limit check restores all entries and the requested total, then
        // returns.
        if (null != mftOrderBill && null != splitEntry) {
            String billStatus = mftOrderBill.getString("billstatus");
            Long srcEntryId = splitEntry.getLong("splitmftorderentryid");
            DynamicObject org = mftOrderBill.getDynamicObject("org");
            DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            long orderId = mftOrderBill.getLong("id");
            // Snapshot of every entry's quantity fields taken before any change, so a failure
            // partway leaves the bill as it was.
            List<Object[]> srcQtySnapshot = snapshotSplitQtyProps(mftOrderEntrys);
            BigDecimal actSplitQtyBefore = actSplitQtyMap.get(srcEntryId);
            // 更新下源单信息
            for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                Long orderEntryId = mftOrderEntry.getLong("id");
                Long orderEntryPId = mftOrderEntry.getLong("pid");
                if (srcEntryId.equals(orderEntryId) || srcEntryId.equals(orderEntryPId)) {
                    // 新生成数据包中对应此源分录的分录
                    DynamicObject orderEntryInNewOrderBill = matchOrderEntryInSplitBill(orderEntryId, newMftOrderBill);
                    BigDecimal qtyOld = mftOrderEntry.getBigDecimal("qty");
                    BigDecimal separatedqty = BigDecimal.ZERO;
                    BigDecimal separatedbaseqty = BigDecimal.ZERO;
                    if (null != orderEntryInNewOrderBill) {
                        separatedqty = orderEntryInNewOrderBill.getBigDecimal("qty");
                        separatedbaseqty = orderEntryInNewOrderBill.getBigDecimal("baseqty");
                    }
                    // 源分录数量=计划生产数量-拆分数量
                    BigDecimal qty = qtyOld.subtract(separatedqty);

                    // Only the main split entry lowers the requested total, so later checks on
                    // this entry see what is still requested.
                    if (srcEntryId.equals(orderEntryId)) {
                        BigDecimal actSplitQty = actSplitQtyMap.get(orderEntryId).subtract(separatedqty);
                        actSplitQtyMap.put(orderEntryId, actSplitQty);
                    }

                    // 拆出总量
                    BigDecimal totalsplitqtyOld = mftOrderEntry.getBigDecimal("totalsplitqty");
                    BigDecimal totalsplitbaseqtyOld = mftOrderEntry.getBigDecimal("totalsplitbaseqty");
                    // 设置新的合计项并存盘老单据
                    totalsplitqtyOld = totalsplitqtyOld.add(separatedqty);
                    totalsplitbaseqtyOld = totalsplitbaseqtyOld.add(separatedbaseqty);

                    // 重新计算基本单位数量
                    DynamicObject unit = mftOrderEntry.getDynamicObject("unit");
                    DynamicObject baseUnit = mftOrderEntry.getDynamicObject("baseunit");
                    DynamicObject material = mftOrderEntry.getDynamicObject("material");
                    // Entries without a material keep their limits and base quantity; only qty is
                    // changed below.
                    if (null != material) {
                        material = material.getDynamicObject("masterid");
                        BigDecimal baseQty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, qty, baseUnit);

                        // 重新计算合格品报废数、入库上限/下限、报告上限/下限
                        BigDecimal estscrapqty = OrderSpliteService.calEstscrapqty(mftOrderEntry, org);
                        BigDecimal highlimit = mftOrderEntry.getBigDecimal("rcvinhighlimit");
                        BigDecimal inwarmax =
                            baseQty.multiply(BigDecimal.ONE
                                .add(highlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),
                                    UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));

                        boolean iscontrolqty = mftOrderEntry.getBoolean("iscontrolqty");
                        // When receipt quantity is controlled, the new upper limit may not fall
                        // below the base quantity already stocked; for example a limit of 60 with
                        // 70 stocked fails.
                        if (iscontrolqty) {
                            BigDecimal stockqty = mftOrderEntry.getBigDecimal("stockqty");
                            if (inwarmax.compareTo(stockqty) < 0) {
                                String errorInfo = String.format(
                                    ResManager.loadKDString(
                                        "第%1$s行分录拆分工单处理失败，原因：控制入库数量时，入库上限基本数量不能小于下推入库基本数量。",
                                        "TaskSplitOrder_8", "bd-mpdm-business", new Object[] {}),
                                    splitEntry.getString("seq"));
                                this.dealErrorResult(splitEntry, res, errorInfo);
                                // Restores every entry, including those already changed in this
                                // loop, and the requested total, so the bill is as before the row.
                                restoreSplitQtyProps(mftOrderEntrys, srcQtySnapshot);
                                actSplitQtyMap.put(srcEntryId, actSplitQtyBefore);
                                return;
                            }
                        }

                        BigDecimal rcvinlowlimit = mftOrderEntry.getBigDecimal("rcvinlowlimit");
                        BigDecimal inwarmin =
                            baseQty.multiply(
                                BigDecimal.ONE.subtract(rcvinlowlimit.movePointLeft(2))).setScale(baseUnit.getInt("precision"),
                                    UnitPrecisionUtils.getPrecisionDeal(baseUnit.getString("precisionaccount")));
                        BigDecimal repmaxrate = mftOrderEntry.getBigDecimal("repmaxrate");
                        BigDecimal repmaxqty = qty.multiply(BigDecimal.ONE
                            .add(repmaxrate.movePointLeft(2))).setScale(unit.getInt("precision"),
                                UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));

                        BigDecimal repminrate = mftOrderEntry.getBigDecimal("repminrate");
                        BigDecimal repminqty = qty.multiply(BigDecimal.ONE
                            .subtract(repminrate.movePointLeft(2))).setScale(unit.getInt("precision"),
                                UnitPrecisionUtils.getPrecisionDeal(unit.getString("precisionaccount")));

                        boolean isconreportqty = mftOrderEntry.getBoolean("isconreportqty");
                        // When report quantity is controlled, the new upper report limit may not
                        // fall below the quantity already reported.
                        if (isconreportqty) {
                            BigDecimal rptqty = mftOrderEntry.getBigDecimal("rptqty");
                            if (repmaxqty.compareTo(rptqty) < 0) {
                                String errorInfo = String.format(
                                    ResManager.loadKDString(
                                        "第%1$s行分录拆分工单处理失败，原因：控制汇报数量时，拆分后汇报上限数量不能小于下推汇报数量。",
                                        "TaskSplitOrder_9", "bd-mpdm-business", new Object[] {}),
                                    splitEntry.getString("seq"));
                                this.dealErrorResult(splitEntry, res, errorInfo);
                                restoreSplitQtyProps(mftOrderEntrys, srcQtySnapshot);
                                actSplitQtyMap.put(srcEntryId, actSplitQtyBefore);
                                return;
                            }
                        }
                        // Split totals are increased only on bills in status C.
                        if (StringUtils.equals("C", billStatus)) {
                            mftOrderEntry.set("totalsplitqty", totalsplitqtyOld);
                            mftOrderEntry.set("totalsplitbaseqty", totalsplitbaseqtyOld);
                        }
                        mftOrderEntry.set("baseqty", baseQty);
                        mftOrderEntry.set("estscrapqty", estscrapqty);
                        mftOrderEntry.set("inwarmax", inwarmax);
                        mftOrderEntry.set("inwarmin", inwarmin);
                        mftOrderEntry.set("repmaxqty", repmaxqty);
                        mftOrderEntry.set("repminqty", repminqty);
                        // Plan quantities follow the new quantity only for bills in status A or B.
                        if (StringUtils.equals("A", billStatus) || StringUtils.equals("B", billStatus)) {
                            mftOrderEntry.set("planqty", qty);
                            mftOrderEntry.set("planbaseqty", baseQty);
                        }
                        BigDecimal auxptyqtyInNewOrderEntry = BigDecimal.ZERO;
                        if (null != orderEntryInNewOrderBill) {
                            auxptyqtyInNewOrderEntry = orderEntryInNewOrderBill.getBigDecimal("auxptyqty");
                        }
                        // Aux quantity is reduced by the new entry's aux quantity, floored at
                        // zero.
                        BigDecimal auxptyqty =
                            mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry)
                                .compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO
                                    : mftOrderEntry.getBigDecimal("auxptyqty").subtract(auxptyqtyInNewOrderEntry);
                        mftOrderEntry.set("auxptyqty", auxptyqty);
                    }
                    mftOrderEntry.set("qty", qty);

                    // 入库下限不大于已入库及待检数量合计时，记录需要更新结束时间的分录
                    BigDecimal quainwaQty = mftOrderEntry.getBigDecimal("quainwaqty");
                    BigDecimal unQuainwaQty = mftOrderEntry.getBigDecimal("unquainwaqty");
                    BigDecimal waitcheckQty = mftOrderEntry.getBigDecimal("waitcheckqty");
                    BigDecimal scrinwaqtyQty = mftOrderEntry.getBigDecimal("scrinwaqty");
                    BigDecimal inwarminQty = mftOrderEntry.getBigDecimal("inwarmin");
                    // Records the entry for an end time update when its lower limit is already
                    // covered by received, unqualified, waiting-check and scrap quantities.
                    int compareResult = inwarminQty.compareTo(quainwaQty.add(unQuainwaQty).add(waitcheckQty).add(scrinwaqtyQty));
                    if (compareResult <= 0) {
                        orderEntryIdsForUpdateEndWorkTime.add(Long.parseLong(mftOrderEntry.getPkValue().toString()));
                    }
                    // 记录已更新的源工单分录和工单
                    orderEntryIdsForUpdate.add(orderEntryId);
                    orderIdsForUpdate.add(orderId);
                }
            }
        }
    }

    // 记录老工单分录数量属性
    static List<Object[]> snapshotSplitQtyProps(DynamicObjectCollection entrys) {
        // Copies the fields listed in SPLIT_QTY_PROPS for each entry in collection order;
        // restoreSplitQtyProps relies on that same order.
        List<Object[]> snapshot = new ArrayList<Object[]>(entrys.size());
        for (DynamicObject entry : entrys) {
            Object[] values = new Object[SPLIT_QTY_PROPS.length];
            for (int i = 0; i < SPLIT_QTY_PROPS.length; i++) {
                values[i] = entry.get(SPLIT_QTY_PROPS[i]);
            }
            snapshot.add(values);
        }
        return snapshot;
    }

    // 还原老工单分录数量属性
    static void restoreSplitQtyProps(DynamicObjectCollection entrys, List<Object[]> snapshot) {
        // Restores by position up to the shorter of the two lists, writing back nulls as well as
        // values.
        for (int j = 0; j < entrys.size() && j < snapshot.size(); j++) {
            for (int i = 0; i < SPLIT_QTY_PROPS.length; i++) {
                entrys.get(j).set(SPLIT_QTY_PROPS[i], snapshot.get(j)[i]);
            }
        }
    }

    /**
     * 匹配新拆分单据中对应的分录
     * 
     * @param orderEntryId
     * @param newMftOrderBill
     * @return
     */
    private DynamicObject matchOrderEntryInSplitBill(Long orderEntryId, DynamicObject newMftOrderBill) {
        // An id of 0 or a null bill returns null; otherwise the first new entry whose
        // srcsplitbillseq id equals the source entry id is returned.
        DynamicObject orderEntry = null;
        if (null != newMftOrderBill && 0 != orderEntryId) {
            DynamicObjectCollection newMftOrderBillEntrys =
                newMftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : newMftOrderBillEntrys) {
                if (null != entry) {
                    DynamicObject seq =
                        entry.getDynamicObject(orderSplitTask.getSplitModel().getSrcsplitbillseqKey());
                    // Reads the link of every entry without a null check, so each new entry must
                    // have srcsplitbillseq set, as createNewMftOrder guarantees for the entries it
                    // keeps.
                    Long seqId = seq.getLong("id");
                    if (orderEntryId.equals(seqId)) {
                        orderEntry = entry;
                        break;
                    }
                }
            }
            return orderEntry;
        } else {
            return orderEntry;
        }
    }

}
