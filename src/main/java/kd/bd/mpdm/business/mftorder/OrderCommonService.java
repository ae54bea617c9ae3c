/*
 * Provides production-order services: a filter for usable process routes, lists of reachable
 * inventory organizations, entry matching, closing or invalidating orders per entry, and applying
 * schedule-driven changes with change logs. closeOrInvalidOrderByOrderEntryId loads bills by entry
 * id and splits them by bill status into invalidate, shut or partial entry deletion.
 * xOrderByOrderEntryIdNew first reverses stock bills for entries whose BOM expansion time will
 * move, then recomputes dates and work centers, saves the bills, saves logs for saved bills only,
 * and resubmits or re-audits those stock bills. Every path reports per-entry outcomes through
 * packageEntryOpResultInfo into a map of entry id to "success" and "message" values.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.XMftOrderChangeLogUtils;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; the instance methods read only the static constants below, so any
 * instance can serve any call.
 */
public class OrderCommonService {
    /**
     * Property key that leads from a manufacturing material record to its master material; plan
     * info and route filters are keyed by the master material's id.
     */
    private static final String MASTERID = "masterid";
    private static Log LOGGER = LogFactory.getLog(OrderCommonService.class);

    /**
     * Header properties copied by name from the order onto the change-bill header in
     * packageXorderDyn; each name must exist on both entities for the get and set to work.
     */
    private static String[] xmftorderFromOrderFields = new String[]{"billno", "org", "entrustdept", "transactiontype", "remark"};
    /**
     * Entry properties copied by name from an order entry onto the change-bill entry in
     * packageXorderEntryDyn, so the change log records the entry's values after this service has
     * changed them.
     */
    private static String[] xmftorderEntryFromOrderEntryFields = new String[]{"producttype", "material", "producedept", "unit", "baseunit",
            "auxptyunit", "qty", "baseqty", "auxptyqty", "manuversion", "bomid", "planpreparetime", "planbegintime",
            "planendtime", "ecnversion", "expendbomtime", "processroute", "routereplace", "planstatus", "taskstatus",
            "bizstatus", "pickstatus", "batchno", "auxproperty", "yieldrate", "estscrapqty", "inwardept", "warehouse", "location",
            "iscontrolqty", "inwarmax", "inwarmin", "rcvinhighlimit", "rcvinlowlimit", "outputoperation", "qualifiedqty",
            "unqualifiedqty", "scrapqty", "repairqty", "reworkqty", "pickingpairs", "quainwaqty", "unquainwaqty", "scrinwaqty",
            "repinwaqty", "plansuretime", "transmittime", "startworktime", "endworktime", "closetime",
            "sourcebilltype", "sourcebillnumber", "rptqty", "stockqty", "materielmasterid", "isconreportqty", "repmaxqty",
            "repmaxrate", "repminqty", "repminrate", "isinspection", "reportqty", "workwasteqty", "acceptqty", "mtlcostqty",
            "workcenter", "manuseq", "tracknumber", "configuredcode", "materielinv", "isreqapply"};

    /**
     * Builds the filter as: routes visible to the org AND status "C" AND (type "A" routes for this
     * exact material OR type "B" routes for one of the material's control groups OR any type "C"
     * route). Only the primary key of the passed material is used, because the record is reloaded
     * from cache before its fields are read.
     */
    public static QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        // Reloads by primary key so that the master material and the control-group entries are
        // present, whatever fields the caller's object carries.
        mftmaterial = BusinessDataServiceHelper.loadSingleFromCache(mftmaterial.getPkValue(), "bd_materialmftinfo");
        DynamicObject bdmaterial = mftmaterial.getDynamicObject(MASTERID);
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            // Each control-group row must reference a group, because the group's key is read
            // without a null check.
            grouplist.add((Long) group.getDynamicObject("materialcontrol").getPkValue());
        }
        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        // The group clause is added only when groups exist, so an "in" filter with an empty list
        // is never built.
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }
        // Type "C" routes are not tied to material or group, so they match for any material once
        // the org and status parts pass.
        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }


    /**
     * Collects the organizations returned by getAllToOrg with the codes "10" and "05", starting
     * from one organization. That start is the manufacturing org itself when it is an accounting
     * org, otherwise its first from-org found by getFromOrgs, and otherwise its company. The list
     * is empty when the chosen start yields no organizations.
     */
    public static List<Long> getInwareOrgFilter(final Long mftOrg) {

        List<Long> filterList = new ArrayList<>();
        if (checkOrgIsAccount(mftOrg)) {
            // 核算组织：直接查询其可见的组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }

        } else {
            // 非核算组织：先查询委托来源组织
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // 未查询到来源组织时获取所属公司
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
                // When no company is found, 0L is passed as the starting id instead of null.
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : 0L;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", (Long) fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                // 查询来源组织可见的组织
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }
        return filterList;
    }


    /**
     * Reads the "fisaccounting" flag from the cached organization record; the id must resolve to a
     * record, since the result is used without a null check.
     */
    private static boolean checkOrgIsAccount(final Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        return dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 获取billtypetree标签下所有单据单据类型信息。
     *
     * @param entityId 表单名称
     * @return List<DynamicObject> 单据类型信息
     */
    public static List<DynamicObject> queryBillType(String entityId) {
        // Returns the helper's cached list as is, so callers get whatever the cache holds for this
        // entity.
        return BillTypeQueryHelper.getBillTypesCacheList(entityId);
    }

    /**
     * Resolves which entry governs a given entry. An entry of product type "C" answers for itself;
     * any other entry is replaced by the first entry in entrys whose id equals its "pid". If none
     * matches, the entry itself is returned. A null entry gives null, and entrys must be non-null
     * whenever the type is not "C".
     */
    public static DynamicObject matchEntryInfo(DynamicObject entry, DynamicObjectCollection entrys) {
        if (entry == null) {
            return null;
        }

        String productType = entry.getString("producttype");
        if ("C".equals(productType)) {
            return entry;
        }
        DynamicObject result = entry;
        for (DynamicObject entryObj : entrys) {
            // Null elements in the collection are skipped rather than failing the comparison.
            if (null != entryObj && (entryObj.getLong("id") == entry.getLong("pid"))) {
                result = entryObj;
                break;
            }
        }
        return result;
    }


    /**
     * Scans the "treeentryentity" rows of xBill and returns the first row whose field named by
     * matchFlag equals the given id. It returns null when xBill is null or no row matches;
     * matchFlag must name a field that getLong can read.
     */
    public static DynamicObject matchXBillEntryByXentryId(long xbillentryid, DynamicObject xBill, String matchFlag) {
        DynamicObject result = null;
        if (null != xBill) {
            DynamicObjectCollection xbillEntrys = xBill.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject xbillEntry : xbillEntrys) {
                long matchId = xbillEntry.getLong(matchFlag);
                if (xbillentryid == matchId) {
                    result = xbillEntry;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Loads bills of the given entity that hold any of the given entry ids, with only the listed
     * header and entry fields. It returns null, not an empty array, when the id set is empty or
     * the entity name is blank; a null set throws at the isEmpty call.
     */
    public static DynamicObject[] queryManuBills(Set<Long> modEntrysLongIds, String entityType) {
        DynamicObject[] result = null;
        if (!modEntrysLongIds.isEmpty() && StringUtils.isNotBlank(entityType)) {
            String selectProperties = "isinitbill,org,treeentryentity,treeentryentity.id,treeentryentity.pid,treeentryentity.startworktime"
                    + ",treeentryentity.closetime,treeentryentity.taskstatus,treeentryentity.beginbookdate,treeentryentity.closebookdate"
                    + ",treeentryentity.inwardept,treeentryentity.producttype";
            QFilter filters = new QFilter("treeentryentity.id", "in", modEntrysLongIds);
            result = BusinessDataServiceHelper.load(entityType, selectProperties, filters.toArray());
        }
        return result;
    }

    /**
     * 根据分录ID批量作废或关闭生产工单
     *
     * @param orderEntryIdSet
     * @param orderEntity
     * @return
     */
    public Map<Long, Map<String, Object>> closeOrInvalidOrderByOrderEntryId(Set<Long> orderEntryIdSet, String orderEntity) {

        //返回值  Map<orderEntryId, Map<"success",String,"message",String>>
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        //传入数据非空校验
        if (CollectionUtils.isNotEmpty(orderEntryIdSet) && StringUtils.isNotBlank(orderEntity)) {

            //1.若单据状态为暂存或提交，则作废单据（仅部分分录时删除分录）；已审核则关闭单据。

            //构造查询过滤条件
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIdSet);
            //构造查询字段
            String selectProperties = "billstatus," + "billno," + "transactiontype," + "treeentryentity.id";
            // Only the fields needed to classify each bill are loaded: its status, number,
            // transaction type and entry ids.
            DynamicObject[] mftOrderBills = BusinessDataServiceHelper.load(orderEntity, selectProperties, new QFilter[]{qFilter});

            // Gathers "billno,entryId@@@" for each requested entry on an audited bill; the string
            // travels to the shut operation as its "operateOption" variable, so this format must
            // match what that operation parses.
            StringBuilder sb = new StringBuilder(200);
            //关闭单据ID
            Set<Long> closeOrderIds = new HashSet<>(16);
            //作废单据ID
            Set<Long> invalidOrderIds = new HashSet<>(16);

            //生产订单id与分录id的关系  <orderId, List<>>
            Map<Long, List<Long>> orderIdAndEntryIdMap = new HashMap<>(16);
            // orderIdAndEntryids holds only requested entries of bills that are not audited, while
            // orderIdAndEntryIdMap holds every loaded entry of every bill and maps bill-level
            // results back to entries.
            Map<Long, List<Long>> orderIdAndEntryids = new HashMap<>(16);
            if (null != mftOrderBills && mftOrderBills.length > 0) {
                //遍历生产订单集合
                for (DynamicObject mftOrderBill : mftOrderBills) {
                    Long mftOrderBillId = mftOrderBill.getLong("id");
                    //生产订单状态
                    String billStatus = mftOrderBill.getString("billstatus");
                    //订单状态为暂存或提交
                    if (StringUtils.equals("A", billStatus) || StringUtils.equals("B", billStatus)) {
                        // Each draft or submitted bill is first marked for invalidation as a
                        // whole; the size check below takes it back out when only some of its
                        // entries were requested.
                        invalidOrderIds.add(mftOrderBill.getLong("id"));
                    }
                    //单据编号
                    String billno = mftOrderBill.getString("billno");

                    //生产订单分录
                    DynamicObjectCollection mftOrderBillEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject mftOrderBillEntry : mftOrderBillEntrys) {
                        Long orderEntryId = mftOrderBillEntry.getLong("id");
                        // Requested entries of audited bills go to the shut list; requested
                        // entries of any other status are grouped by bill for invalidation or
                        // deletion.
                        if (orderEntryIdSet.contains(orderEntryId)) {
                            //订单状态为已审核
                            if (StringUtils.equals("C", billStatus)) {
                                Object entryPK = mftOrderBillEntry.getPkValue();
                                sb.append(billno).append(',').append(entryPK).append("@@@");
                                closeOrderIds.add(mftOrderBill.getLong("id"));
                            } else {
                                //订单状态为暂存或提交
                                List<Long> entryIds = orderIdAndEntryids.get(mftOrderBillId);
                                if (entryIds == null) {
                                    entryIds = new ArrayList<>(16);
                                }
                                entryIds.add(orderEntryId);
                                orderIdAndEntryids.put(mftOrderBillId, entryIds);
                            }
                        }
                        // Every entry is recorded here, requested or not, because operation
                        // results arrive per bill and must be expanded to its entries.
                        List<Long> tempEntryIds = orderIdAndEntryIdMap.get(mftOrderBillId);
                        if (null == tempEntryIds) {
                            tempEntryIds = new ArrayList<>(16);
                        }
                        tempEntryIds.add(orderEntryId);
                        orderIdAndEntryIdMap.put(mftOrderBillId, tempEntryIds);

                    }
                }

            }
            //2.作废工单；只涉及部分分录的工单改为删除分录
            String key = this.getClass().getName() + ".closeOrInvalidOrderByOrderEntryId";
            // Counts all entries of each bill marked for invalidation; the dataset yields one row
            // per entry, so a bill with three entries ends with a count of 3.
            Map<Long, Integer> orderIdAndAllEntrySize = new HashMap<>(16);
            // try-with-resources closes the dataset once the counting loop ends or throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(key, orderEntity, "id,treeentryentity.id",
                    new QFilter("id", "in", invalidOrderIds).toArray(), null)) {
                for (Row row : ds) {
                    Long id = row.getLong("id");
                    Integer size = orderIdAndAllEntrySize.get(id);
                    if (size == null) {
                        orderIdAndAllEntrySize.put(id, 1);
                    } else {
                        size++;
                        orderIdAndAllEntrySize.put(id, size);
                    }
                }
            }
            Map<Long, List<Long>> orderId2EntryIdMap = new HashMap<>(16);
            // Compares requested entries with the bill's full entry count to choose between
            // invalidating the bill and deleting entries.
            for(Map.Entry<Long, List<Long>> entry : orderIdAndEntryids.entrySet()){
                int size = entry.getValue().size();
                Long billId = entry.getKey();
                int allSize = orderIdAndAllEntrySize.get(billId);
                // Example: a bill has 3 entries and 1 is requested, so 1 differs from 3; the bill
                // leaves the invalidate set and that entry is queued for deletion. If all 3 are
                // requested, the sizes match and the whole bill is invalidated.
                if(allSize!=size){
                    invalidOrderIds.remove(billId);
                    orderId2EntryIdMap.put(billId,entry.getValue());
                }
            }
            if (CollectionUtils.isNotEmpty(invalidOrderIds)) {
                LOGGER.info("调用生产工单作废方法");
                OperateOption invalidOption = OperateOption.create();
                OperationResult invalidResult = null;

                try {
                    // The whole invalidate batch runs as one operation call; a thrown exception
                    // becomes a business exception carrying the cause's message, or a hint to read
                    // the log when there is no cause.
                    invalidResult = OperationServiceHelper.executeOperate("invalid", orderEntity,
                            invalidOrderIds.toArray(), invalidOption);
                } catch (Exception ex) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "调用生产工单作废方法失败：%1$s。", "OrderCommonService_6", "bd-mpdm-business", new Object[0]), (null == ex.getCause()) ?
                            ResManager.loadKDString("请查看日志信息", "OrderCommonService_7", "bd-mpdm-business", new Object[0]) : ex.getCause().getMessage()));
                }
                // Turns bill-level success and error info from the invalidate call into per-entry
                // results for the requested entries.
                packageEntryOpResultInfo(invalidResult, orderIdAndEntryIdMap, orderEntryIdSet, result);
            }
            //3.关闭已审核的工单
            if (CollectionUtils.isNotEmpty(closeOrderIds)) {
                LOGGER.info("调用生产工单关闭方法");
                OperateOption closeOption = OperateOption.create();
                // The shut operation receives the bill-number and entry-id list built above, so it
                // can act on the listed entries of each bill.
                closeOption.setVariableValue("operateOption", sb.toString());
                OperationResult closeResult = null;
                try {
                    closeResult = OperationServiceHelper.executeOperate("shut", orderEntity,
                            closeOrderIds.toArray(), closeOption);
                } catch (Exception ex) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "调用生产工单关闭方法失败：%1$s。", "OrderCommonService_8", "bd-mpdm-business", new Object[0]), (null == ex.getCause()) ?
                            ResManager.loadKDString("请查看日志信息", "OrderCommonService_7", "bd-mpdm-business", new Object[0]) : ex.getCause().getMessage()));
                }
                // Shut results are folded into the same map, which may overwrite entries already
                // marked by the invalidate step.
                packageEntryOpResultInfo(closeResult, orderIdAndEntryIdMap, orderEntryIdSet, result);
            }
            // Entry deletion runs last, after invalidation and closing have finished.
            if (!orderId2EntryIdMap.isEmpty()) {
                LOGGER.info("调用分录删除方法");
                // Only bills with part of their entries requested reach this call, since fully
                // requested bills were kept for invalidation.
                deleteEntry(orderId2EntryIdMap, orderIdAndEntryIdMap, orderEntryIdSet, result);
            }
        }
        return result;
    }

    /**
     * Deletes the requested entries of partly affected bills. Submitted "sfc_manftech" bills
     * linked through "mftentryseq" and submitted "pom_mftstock" bills linked through
     * "orderentryid" are unsubmitted first. Any entry whose linked bill fails to unsubmit is
     * dropped from the deletion. The remaining entries and their child entries are deleted by SQL,
     * the owning orders are re-saved, and the save result is mapped to entries.
     */
    private void deleteEntry(Map<Long, List<Long>> orderId2EntryIdMap, Map<Long, List<Long>> orderIdAndEntryIdMap, Set<Long> orderEntryIdSet, Map<Long, Map<String, Object>> result) {
        LOGGER.info("orderId2EntryIdMap:" + orderId2EntryIdMap);
        Set<Long> entryIds = new HashSet<>();
        // Maps entry id to bill id; removing a key here is how an entry is excluded from deletion
        // and its bill from the re-save.
        Map<Long, Long> entryId2Id = new HashMap<>(100);
        for (Map.Entry<Long, List<Long>> entry : orderId2EntryIdMap.entrySet()) {
            for (Long entryid : entry.getValue()) {
                entryId2Id.put(entryid, entry.getKey());
            }
        }
        for (List<Long> entryids : orderId2EntryIdMap.values()) {
            entryIds.addAll(entryids);
        }
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("mftentryseq.id", "in", entryIds));
        filters.add(new QFilter("billstatus", "=", "B"));
        Map<Long, Long> sfcmanftechIdAndorderEntryId = new HashMap<>(entryIds.size());
        Set<Long> sfcmanftechIds = new HashSet<>();
        // Only bills in status "B" are selected, so linked bills in other statuses do not block
        // deletion.
        DataSet ds = QueryServiceHelper.queryDataSet("query.sfcmanftech","sfc_manftech","id,mftentryseq.id entryid",filters.toArray(new QFilter[2]),null);
        try {
            for(Row row : ds){
                sfcmanftechIds.add(row.getLong("id"));
                sfcmanftechIdAndorderEntryId.put(row.getLong("id"), row.getLong("entryid"));
            }

        } finally {
            if(ds != null){
                ds.close();
            }
        }
        OperationResult opresult = OperationServiceHelper.executeOperate("unsubmit", "sfc_manftech", sfcmanftechIds.toArray(new Long[0]), OperateOption.create());
        // Success keys are normalized to Long through toString so that removeAll matches the Long
        // ids collected above.
        List<Long> successPkIds = opresult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        sfcmanftechIds.removeAll(successPkIds);
        // Example: sfc_manftech bill 900, linked to entry 11, fails to unsubmit, so entry 11 is
        // removed from entryId2Id and is neither deleted nor counted in its bill's re-save.
        for (Long id : sfcmanftechIds) {
            entryId2Id.remove(sfcmanftechIdAndorderEntryId.get(id));
        }

        Map<Long, Long> mftstockIdAndorderEntryId = new HashMap<>(entryIds.size());
        Set<Long> mftstockIds = new HashSet<>();
        // The filter list is reused: cleared, then filled with the stock-bill conditions.
        filters.clear();
        filters.add(new QFilter("orderentryid.id", "in", entryIds));
        filters.add(new QFilter("billstatus", "=", "B"));
        DataSet ds1 = QueryServiceHelper.queryDataSet("query.pommftstock","pom_mftstock","id,orderentryid.id entryid",filters.toArray(new QFilter[2]),null);
        try {
            for(Row row : ds1){
                mftstockIds.add(row.getLong("id"));
                mftstockIdAndorderEntryId.put(row.getLong("id"), row.getLong("entryid"));
            }

        } finally {
            if(ds1 != null){
                ds1.close();
            }
        }
        opresult = OperationServiceHelper.executeOperate("unsubmit", "pom_mftstock", mftstockIds.toArray(new Long[0]), OperateOption.create());
        successPkIds = opresult.getSuccessPkIds().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toList());
        mftstockIds.removeAll(successPkIds);
        for (Long id : mftstockIds) {
            entryId2Id.remove(mftstockIdAndorderEntryId.get(id));
        }

        if (!entryId2Id.isEmpty()) {
            // Copied because excuteSqlForDelentry adds child entry ids to the set it is given.
            Set<Long> finalEntryIds = new HashSet<>(entryId2Id.keySet());
            excuteSqlForDelentry(finalEntryIds);
            // Collects the distinct bills that still lose at least one entry; only these are
            // re-saved.
            Set<Long> finalIds = entryId2Id.values().stream().map(v -> Long.parseLong(v.toString())).collect(Collectors.toSet());
            // The bills are re-saved through the "pom_mftorder" entity after the rows have been
            // removed directly from its tables.
            opresult = OperationServiceHelper.executeOperate("save", "pom_mftorder", finalIds.toArray(new Long[0]), OperateOption.create());
            packageEntryOpResultInfo(opresult, orderIdAndEntryIdMap, orderEntryIdSet, result);
        }

    }

    /**
     * Widens the given set with entries whose "fparententryid" is in it, then deletes those ids
     * from "t_pom_mftorderentry" and "t_pom_mftorderentry_e" on the "scm" route. The lookup is one
     * query over the given ids, so it adds the direct children of those entries. The caller's set
     * is modified in place.
     */
    private void excuteSqlForDelentry(Set<Long> finalEntryIds) {
        LOGGER.info("finalEntryIds:" + finalEntryIds);
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fentryid from t_pom_mftorderentry where ");
        // appendIn binds the ids as an IN list rather than concatenating them into the SQL text.
        sqlBuilder.appendIn("fparententryid", new ArrayList(finalEntryIds));
        DataSet ds = DB.queryDataSet("gett_pom_mftorderentry",DBRoute.of("scm"),sqlBuilder);
        try {
            for(Row row : ds){
                finalEntryIds.add(row.getLong("fentryid"));
            }
        } finally {
            if(ds != null){
                ds.close();
            }
        }
        // Logs the widened set so that the rows actually deleted can be traced.
        LOGGER.info("finalEntryIds:" + finalEntryIds);
        String sql1 = "delete from t_pom_mftorderentry where ";
        String sql2 = "delete from t_pom_mftorderentry_e where ";
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append(sql1);
        sqlBuilder1.appendIn("fentryid", new ArrayList(finalEntryIds));
        SqlBuilder sqlBuilder2 = new SqlBuilder();
        sqlBuilder2.append(sql2);
        sqlBuilder2.appendIn("fentryid", new ArrayList(finalEntryIds));
        // Both deletes run in a new transaction apart from the caller's; any throwable marks it
        // for rollback and is rethrown, so both delete or neither does.
        try(TXHandle h = TX.requiresNew("excuteSqlForDelentry")){
            try{
                DB.execute(DBRoute.of("scm"),sqlBuilder1);
                DB.execute(DBRoute.of("scm"),sqlBuilder2);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Picks the route whose "routeversion" has the latest "effectdate". The strict before() check
     * keeps the first one met in the map's iteration order on a tie. Routes without a version are
     * used only when no versioned route exists, and then the last one met is returned. Example:
     * versions effective on day 5 and day 9 give the day-9 route. A null map gives null.
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> processrouteMap){
        DynamicObject processroute = null;
        DynamicObject nullVersionProcessroute = null;
        if(processrouteMap!=null) {
            Date date = null;
            for ( Map.Entry<Object, DynamicObject> entry : processrouteMap.entrySet()) {
                DynamicObject processrouteInMap = entry.getValue();
                if(null!=processrouteInMap){
                    DynamicObject version = processrouteInMap.getDynamicObject("routeversion");
                    if(null!=version) {
                        Date effectivedate = version.getDate("effectdate");
                        // The first versioned route always wins here, since date starts as null;
                        // later routes replace it only with a strictly later date.
                        if(null==date || date.before(effectivedate)) {
                            date = effectivedate;
                            processroute = processrouteInMap;
                        }
                    } else {
                        nullVersionProcessroute = processrouteInMap;
                    }
                }

            }
        }

        if(processroute==null&&nullVersionProcessroute!=null){
            return nullVersionProcessroute;
        }

        return processroute;


    }

    //根据变更信息调整工单分录的计划时间和工作中心，并记录变更日志
    public Map<Long, Map<String, Object>> xOrderByOrderEntryIdNew(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo, String orderEntity) {
        // Keyed by order entry id; each value holds "success" as "true" or "false" and a
        // "message".
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        //传入数据非空校验
        if (null != orderEntryIdAndChangeInfo && StringUtils.isNotBlank(orderEntity)) {
            // The key set of the caller's map, not a copy; the method only reads it.
            Set<Long> orderEntryIds = orderEntryIdAndChangeInfo.keySet();
            List<DynamicObject> xOrderLogs = new ArrayList<>(10);
            //构造查询过滤条件
            QFilter qFilter = new QFilter("treeentryentity.id", "in", orderEntryIds);
            // Loads all order and entry properties plus the entry link fields, so the objects
            // saved below carry them.
            String selectPro = OrderSpliteService.getBillAllPropers("pom_mftorder", "treeentryentity") + ",treeentryentity_lk,treeentryentity_lk_stableid,treeentryentity_lk_sbillid,treeentryentity_lk_sid";
            DynamicObject[] mftOrderBills = BusinessDataServiceHelper.load(orderEntity, selectPro, new QFilter[]{qFilter});
            //找出计划开工时间与展BOM时间不一致的分录
            Set<Long> orderEntryIdByCompareExpendbomTimeSet = compareExpendbomTime(orderEntryIdAndChangeInfo, mftOrderBills);
            // Maps entry id to the status its stock bill had; it holds entries whose "C" or "B"
            // stock bill was reversed, and entries whose stock bill was in another status. This
            // reversal runs before the orders are saved.
            Map<Object, String> filterStockPassed = filterStockFaild(orderEntryIdByCompareExpendbomTimeSet);
            if (null != mftOrderBills && mftOrderBills.length > 0) {
                //生产订单id与分录id的关系  <orderId, List<>>
                Map<Long, List<Long>> orderIdAndEntryIdMap = new HashMap<>(16);
                Map<String, DynamicObject> orgAndMetarialPlanInfo = new HashMap<>(16);
                // Fills plan parameters keyed as "orgid:<org>;materialID:<master material>", the
                // same format that is rebuilt for lookup below.
                queryPlanInfo(mftOrderBills, orgAndMetarialPlanInfo);
                Date now = new Date();
                Map<Long, Date> productOrgAndBookDateMap = null;
                Map<Long, Date> maxInvOrgAndBookDateMap = null;

                // When booking date equals business date, non-pending entries are stamped with the
                // current time; otherwise the org book-date maps are built once here for
                // queryBookDateWithCompare.
                boolean bookDateEqualsBizDate = OrderBookDateService.bookDateEqualsBizDate();
                Set<Long> mftorderEntryIds = new HashSet<>(10);
                if (!bookDateEqualsBizDate) {
                    Map<String, Map<Long, Date>> bookdates = OrderBookDateService.makeupOrgDates(mftorderEntryIds, mftOrderBills);
                    productOrgAndBookDateMap = bookdates.get("productOrgAndBookDateMap");
                    maxInvOrgAndBookDateMap = bookdates.get("maxInvOrgAndBookDateMap");

                }
                for (DynamicObject mftOrderBill : mftOrderBills) {
                    // A bill without an org keeps 0 as its org id; queryPlanInfo skips org-less
                    // bills, so such a key only finds plan info if an org with id 0 was queried.
                    Long orgID = Long.valueOf(0L);
                    DynamicObject org = mftOrderBill.getDynamicObject("org");
                    if (null != org) {
                        orgID = org.getLong("id");
                    }
                    DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                    Long mftOrderBillId = mftOrderBill.getLong("id");

                    for (DynamicObject orderEntry : orderEntrys) {
                        Long orderEntryId = orderEntry.getLong("id");
                        if (orderEntryIds.contains(orderEntryId)) {
                            Map<String, Object> chanInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);
                            if (null != chanInfoMap) {
                                //设置工作中心
                                Object workCenterObj = chanInfoMap.get("workcenter");
                                if (null != workCenterObj) {
                                    orderEntry.set("workcenter", (DynamicObject) workCenterObj);
                                    MftOrderSetWorkCenterHelper mftOrderSetWorkCenterHelper = new MftOrderSetWorkCenterHelper();
                                    // The helper takes a zero-based index, so the 1-based "seq" is
                                    // reduced by one.
                                    mftOrderSetWorkCenterHelper.setWorkCenter(mftOrderBill, orderEntry.getInt("seq") - 1, (DynamicObject) workCenterObj);
                                }
                                //设置计划开工和完工时间
                                DynamicObject planInfo = null;
                                DynamicObject mftMaterial = orderEntry.getDynamicObject("material");
                                if (null != mftMaterial) {
                                    // The master material must be present, because its id is read
                                    // without a null check.
                                    DynamicObject bdmaterial = mftMaterial.getDynamicObject(MASTERID);
                                    String key = "orgid:" + orgID + ";" + "materialID" + ":" + bdmaterial.getLong("id");
                                    planInfo = orgAndMetarialPlanInfo.get(key);
                                }
                                // Sets the new plan times and end date, and resets the expansion
                                // time for entries in filterStockPassed, before the log below
                                // copies the entry.
                                setOrderEntryInfo(orderEntry, orderEntryIdAndChangeInfo, planInfo, filterStockPassed);
                                Date bookDate = null;
                                //产品类型为C时取分录本身，否则取其父分录
                                DynamicObject matchEntry = matchEntryInfo(orderEntry, orderEntrys);

                                // An entry whose governing entry has task status "A", or has no
                                // governing entry, keeps a null booking date in its change log.
                                String taskstatus = null == matchEntry ? "A" : matchEntry.getString("taskstatus");
                                if (!StringUtils.equals("A", taskstatus)) {
                                    if (bookDateEqualsBizDate) {
                                        bookDate = now;
                                    } else {
                                        Date xbillDate = now;
                                        bookDate = OrderBookDateService.queryBookDateWithCompare(mftOrderBill, matchEntry, productOrgAndBookDateMap,
                                                maxInvOrgAndBookDateMap, xbillDate, null, false, null, false);
                                    }

                                }
                                //组装变更日志
                                DynamicObject xLog = packageXLogList(bookDate, mftOrderBill, orderEntry);
                                if (null != xLog) {
                                    xOrderLogs.add(xLog);
                                }
                            }
                        }

                        // Every entry, changed or not, is recorded so that bill-level save results
                        // can be expanded to entries.
                        List<Long> tempEntryIds = orderIdAndEntryIdMap.get(mftOrderBillId);
                        if (null == tempEntryIds) {
                            tempEntryIds = new ArrayList<>(16);
                        }
                        tempEntryIds.add(orderEntryId);
                        orderIdAndEntryIdMap.put(mftOrderBillId, tempEntryIds);
                    }
                }


                // 批量保存工单
                OperateOption op = OperateOption.create();
                // Passes "isInvokeByXorderAudit" as a variable that the save operation can read.
                op.setVariableValue("isInvokeByXorderAudit", "true");
                OperationResult saveOperate = null;
                try {
                    saveOperate = SaveServiceHelper.saveOperate("pom_mftorder", mftOrderBills, op);
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString(
                            "调用生产工单保存方法失败：%1$s。", "OrderCommonService_9", "bd-mpdm-business", new Object[0]), (null == e.getCause()) ?
                            ResManager.loadKDString("请查看日志信息", "OrderCommonService_7", "bd-mpdm-business", new Object[0]) : e.getCause().getMessage()));
                }
                // First marks results by bill from the save result; entries of bills that saved
                // are then set to success again in the loop below.
                packageEntryOpResultInfo(saveOperate, orderIdAndEntryIdMap, orderEntryIds, result);
                List<Object> successPkIds = saveOperate.getSuccessPkIds();
                //对变更日志进行过滤，过滤出操作成功的变更日志，进行保存
                List<DynamicObject> xOrderSuccessLogs = new ArrayList<>(10);
                Set<Long> submitOrderEntryIdSet = new HashSet<>(16);
                Set<Long> auditOrderEntryIdSet = new HashSet<>(16);
                for (DynamicObject mftOrderBill : mftOrderBills) {
                    // Bills that failed to save are skipped, so their logs are not saved and their
                    // stock bills are not resubmitted.
                    if (!successPkIds.contains(mftOrderBill.getPkValue())) {
                        continue;
                    }

                    DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");

                    for (DynamicObject orderEntry : orderEntrys) {
                        Long orderEntryId = orderEntry.getLong("id");
                        if (orderEntryIds.contains(orderEntryId)) {
                            // Logs are matched by "srcbillentryid", which packageXorderEntryDyn
                            // filled from the entry's id.
                            for (DynamicObject xOrderLog : xOrderLogs) {
                                Long srcbillentryid = xOrderLog.getLong("srcbillentryid");
                                if (orderEntryId.equals(srcbillentryid)) {
                                    xOrderSuccessLogs.add(xOrderLog);
                                }
                            }
                            Map<String, Object> temp = new HashMap<>(16);
                            temp.put("success", "true");
                            temp.put("message", ResManager.loadKDString("操作成功。", "OrderCommonService_0", "bd-mpdm-business", new Object[0]));
                            result.put(orderEntryId, temp);
                            // An entry whose stock bill was audited ("C") is queued for both
                            // submit and audit, one that was submitted ("B") for submit only, and
                            // other statuses for neither.
                            if (null != filterStockPassed.get(orderEntry.getPkValue())) {
                                String stockBillStatus = filterStockPassed.get(orderEntry.getPkValue());
                                if ("C".equals(stockBillStatus)) {
                                    auditOrderEntryIdSet.add(orderEntryId);
                                    submitOrderEntryIdSet.add(orderEntryId);
                                } else if ("B".equals(stockBillStatus)) {
                                    submitOrderEntryIdSet.add(orderEntryId);
                                }
                            }
                        }
                    }
                }

                if (CollectionUtils.isNotEmpty(xOrderSuccessLogs)) {
                    // Only logs of entries on bills that saved are persisted.
                    SaveServiceHelper.save(xOrderSuccessLogs.toArray(new DynamicObject[0]));
                }
                String stockEntity = "pom_mftstock";
                // Submit runs before audit because the audited entries are also in the submit set
                // and must be submitted before they can be audited.
                if (CollectionUtils.isNotEmpty(submitOrderEntryIdSet)) {


                    //构造查询过滤条件
                    String selectProperties = "id,orderentryid";
                    QFilter qFilter1 = new QFilter("orderentryid", "in", submitOrderEntryIdSet);
                    DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[]{qFilter1});
                    Set<Long> stockIdSet = new HashSet<>(16);
                    for (DynamicObject stockDyn : stockDyns) {
                        stockIdSet.add(stockDyn.getLong("id"));
                    }
                    if (CollectionUtils.isNotEmpty(stockIdSet)) {
                        // The outcomes of the resubmit and the re-audit are not checked or added
                        // to the result map.
                        OperationServiceHelper.executeOperate("submit", stockEntity, stockIdSet.toArray(), OperateOption.create());
                    }

                }
                if (CollectionUtils.isNotEmpty(auditOrderEntryIdSet)) {


                    //构造查询过滤条件
                    String selectProperties = "id,orderentryid";
                    QFilter qFilter1 = new QFilter("orderentryid", "in", auditOrderEntryIdSet);
                    DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[]{qFilter1});
                    Set<Long> stockIdSet = new HashSet<>(16);
                    for (DynamicObject stockDyn : stockDyns) {
                        stockIdSet.add(stockDyn.getLong("id"));
                    }
                    if (CollectionUtils.isNotEmpty(stockIdSet)) {
                        OperationServiceHelper.executeOperate("audit", stockEntity, stockIdSet.toArray(), OperateOption.create());
                    }
                }

            }
        }
        return result;
    }

    /**
     * Returns ids of loaded entries whose change info carries a "planbegintime" that differs from
     * their "expendbomtime". compareTo is exact to the millisecond, so a shift of one second
     * counts. Such entries must have a non-null "expendbomtime".
     */
    private Set<Long> compareExpendbomTime(Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo, DynamicObject[] mftOrderBills) {
        Set<Long> result = new HashSet<>(16);
        if (null != orderEntryIdAndChangeInfo && null != mftOrderBills) {
            for (DynamicObject mftOrderBill : mftOrderBills) {
                DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    Long orderEntryId = orderEntry.getLong("id");
                    Date expendbomtime = orderEntry.getDate("expendbomtime");
                    Map<String, Object> orderModInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);
                    if (null != orderModInfoMap) {
                        Object planBeginTime = orderModInfoMap.get("planbegintime");
                        if (null != planBeginTime) {
                            if ((expendbomtime.compareTo((Date) planBeginTime) != 0)) {
                                result.add(orderEntryId);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reverses stock bills of the given entries so that the orders can be changed. Only stock
     * bills with no downstream target bills are considered: "C" bills are unaudited with
     * "stockchangecheckplanstatus" set to false, "B" bills are unsubmitted, and other statuses are
     * recorded as they are. It returns entry id to original status for those recorded directly and
     * for those whose reversal succeeded.
     */
    private Map<Object, String> filterStockFaild(Set<Long> orderEntryIdSet) {
        Map<Object, String> result = new HashMap<>(16);
        Map<Object, String> temMap = new HashMap<>(16);
        Map<Long, Long> stockIdAndOrderEntryIdMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(orderEntryIdSet)) {

            String stockEntity = "pom_mftstock";
            //构造查询过滤条件
            String selectProperties = "id,orderentryid,billstatus";
            QFilter qFilter = new QFilter("orderentryid", "in", orderEntryIdSet);
            DynamicObject[] stockDyns = BusinessDataServiceHelper.load(stockEntity, selectProperties, new QFilter[]{qFilter});
            if (null != stockDyns) {
                Set<Object> unauditStockIdSet = new HashSet<>(16);
                Set<Object> unsubmitStockIdSet = new HashSet<>(16);
                for (DynamicObject stockDyn : stockDyns) {
                    DynamicObject orderentryidDyns = stockDyn.getDynamicObject("orderentryid");
                    if (null != orderentryidDyns) {
                        if (orderEntryIdSet.contains(orderentryidDyns.getLong("id"))) {
                            Long orderEntryId = orderentryidDyns.getLong("id");
                            String billstatus = stockDyn.getString("billstatus");
                            // temMap keeps the status of the last stock bill seen for an entry, so
                            // with several stock bills per entry the last one's status is
                            // reported.
                            temMap.put(orderEntryId, billstatus);
                            Long stockId = stockDyn.getLong("id");
                            stockIdAndOrderEntryIdMap.put(stockId, orderEntryId);
                            // Downstream lookup is done one stock bill at a time.
                            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pom_mftstock", new Long[]{stockId});

                            // Stock bills with downstream bills are left untouched, so their
                            // entries are missing from the result and keep their expansion time.
                            if (targetBills.isEmpty()) {
                                if (StringUtils.equals("C", billstatus)) {
                                    //需要反审核
                                    unauditStockIdSet.add(stockDyn.getPkValue());
                                } else if (StringUtils.equals("B", billstatus)) {
                                    //需要反提交
                                    unsubmitStockIdSet.add(stockDyn.getPkValue());

                                } else {
                                    //其他状态直接记录
                                    result.put(orderEntryId, billstatus);
                                }

                            }
                        }
                    }
                }
                if (CollectionUtils.isNotEmpty(unauditStockIdSet)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("stockchangecheckplanstatus", "false");
                    OperationResult executeOperate = OperationServiceHelper.executeOperate("unaudit", stockEntity, unauditStockIdSet.toArray(), option);
                    List<Object> successPkIds = executeOperate.getSuccessPkIds();
                    for (Object successPkId : successPkIds) {
                        // Only successfully reversed bills are mapped back, so a failed reversal
                        // leaves its entry out of the result.
                        Long orderEntryId = stockIdAndOrderEntryIdMap.get(successPkId);
                        result.put(orderEntryId, temMap.get(orderEntryId));
                    }
                }
                if (CollectionUtils.isNotEmpty(unsubmitStockIdSet)) {
                    OperationResult unsubmitexecuteOperate = OperationServiceHelper.executeOperate("unsubmit", stockEntity, unsubmitStockIdSet.toArray(),
                            OperateOption.create());
                    List<Object> unsubmitsuccessPkIds = unsubmitexecuteOperate.getSuccessPkIds();
                    for (Object successPkId : unsubmitsuccessPkIds) {
                        Long orderEntryId = stockIdAndOrderEntryIdMap.get(successPkId);
                        result.put(orderEntryId, temMap.get(orderEntryId));
                    }
                }


            }

        }
        return result;
    }

    /**
     * Groups master material ids by order org and makes one plan-parameter query per org. It fills
     * the given map with keys such as "orgid:100;materialID:7". Bills without an org and entries
     * without a material or master material are skipped.
     */
    private void queryPlanInfo(DynamicObject[] mftOrderBills, Map<String, DynamicObject> orgAndMetarialPlanInfo) {
        //按组织汇总物料，批量查询物料计划参数
        Map<Long, Set<Long>> orgAndMaterialMap = new HashMap<>(16);
        for (DynamicObject mftOrderBill : mftOrderBills) {
            DynamicObject org = mftOrderBill.getDynamicObject("org");
            if (null != org) {
                DynamicObjectCollection orderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject orderEntry : orderEntrys) {
                    DynamicObject mftMaterial = orderEntry.getDynamicObject("material");
                    if (null != mftMaterial) {
                        DynamicObject bdmaterial = mftMaterial.getDynamicObject(MASTERID);
                        if (null != bdmaterial) {
                            Set<Long> temp = orgAndMaterialMap.get(org.getLong("id"));
                            if (null == temp) {
                                temp = new HashSet<>(16);
                            }
                            temp.add(bdmaterial.getLong("id"));
                            orgAndMaterialMap.put(org.getLong("id"), temp);
                        }
                    }
                }
            }
        }
        if (null != orgAndMaterialMap && orgAndMaterialMap.size() > 0) {
            for (Map.Entry<Long, Set<Long>> setEntry : orgAndMaterialMap.entrySet()) {
                Long orgID = setEntry.getKey();
                Set<Long> materialIDSet = setEntry.getValue();
                Map<Object, DynamicObject> planInfoMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(materialIDSet, orgID);
                if (null != planInfoMap) {
                    for (Map.Entry<Object, DynamicObject> planMapEntry : planInfoMap.entrySet()) {
                        if (null != planMapEntry.getKey()) {
                            // The helper's keys are normalized through toString to a long, so the
                            // key text matches the one built from getLong in
                            // xOrderByOrderEntryIdNew.
                            Long parseLong = Long.parseLong(planMapEntry.getKey().toString());
                            String key = "orgid:" + orgID + ";" + "materialID" + ":" + parseLong;
                            orgAndMetarialPlanInfo.put(key, planMapEntry.getValue());
                        }
                    }
                }
            }
        }
    }


    /**
     * Sets plan prepare and begin time to the new begin time and derives the end time in days
     * (Calendar field 5 is the day of month). Type "A" adds the fixed lead time; type "B" adds
     * ceil(qty × changeleadtime ÷ changebatch), skipped when changebatch is 0. Any plan info then
     * adds pre- and post-processing days. Without plan info the end equals the begin. The entry's
     * change info must exist.
     */
    private void setOrderEntryInfo(DynamicObject orderEntry, Map<Long, Map<String, Object>> orderEntryIdAndChangeInfo, DynamicObject planInfo, Map<Object, String> filterStockFaild) {
        if (null != orderEntry && null != orderEntryIdAndChangeInfo) {
            Long orderEntryId = orderEntry.getLong("id");
            Map<String, Object> changeInfoMap = orderEntryIdAndChangeInfo.get(orderEntryId);
            Object planBeginTime = changeInfoMap.get("planbegintime");
            if (null != planBeginTime) {
                Date begindate = (Date) planBeginTime;
                Date enddate = null;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(begindate);
                if (planInfo != null) {
                    String leadtimetype = planInfo.getString("leadtimetype");
                    int fixedleadtime = planInfo.getInt("fixedleadtime");
                    int changeleadtime = planInfo.getInt("changeleadtime");
                    int preprocessingtime = planInfo.getInt("preprocessingtime");
                    int postprocessingtime = planInfo.getInt("postprocessingtime");
                    int changebatch = planInfo.getInt("changebatch");
                    if ("A".equals(leadtimetype)) {
                        calendar.add(5, fixedleadtime);
                    } else if ("B".equals(leadtimetype)) {
                        BigDecimal qty = orderEntry.getBigDecimal("qty");
                        BigDecimal decChangebatch = new BigDecimal(changebatch);
                        BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                        if (changebatch != 0) {
                            // Example: qty 130, changeleadtime 2, changebatch 100 gives 260 ÷ 100
                            // = 2.6, rounded up to 3 days; with 1 pre- and 1 post-processing day
                            // the end is 5 days after the begin.
                            BigDecimal calResult = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, RoundingMode.UP);
                            calendar.add(5, calResult.intValue());
                        }
                    }
                    // Pre- and post-processing days are added for every lead-time type, including
                    // types other than "A" and "B".
                    calendar.add(5, preprocessingtime);
                    calendar.add(5, postprocessingtime);
                    enddate = calendar.getTime();
                } else {
                    enddate = calendar.getTime();
                }
                orderEntry.set("planpreparetime", begindate);
                orderEntry.set("planbegintime", begindate);
                // The BOM expansion time follows the new begin time only for entries whose stock
                // bill was reversed or recorded by filterStockFaild.
                if (null != filterStockFaild.get(orderEntry.getPkValue())) {
                    orderEntry.set("expendbomtime", begindate);
                }

                orderEntry.set("planendtime", enddate);
            }

        }
    }

    /**
     * Builds an unsaved change bill with one entry mirroring the order and entry, then turns it
     * into a change log of type "B" stamped with changetime, which may be null. It returns null
     * only when the order or entry is null.
     */
    private DynamicObject packageXLogList(Date changetime, DynamicObject orderDyn, DynamicObject newOrderEntryDyn) {
        DynamicObject xlog = null;
        if (null != orderDyn && null != newOrderEntryDyn) {
            // A fresh sequence map is passed on each call, so numbering within it does not carry
            // over between logs.
            Map<String, Integer> addSeqMap = new HashMap<>(16);
            //组装日志
            DynamicObject xOrderDy = BusinessDataServiceHelper.newDynamicObject("pom_xmftorder");
            DynamicObjectCollection xOrderDyEntryCol = xOrderDy.getDynamicObjectCollection("treeentryentity");
            DynamicObject xOrderDyEntry = xOrderDyEntryCol.addNew();
            packageXorderDyn(xOrderDy, orderDyn);
            packageXorderEntryDyn(xOrderDyEntry, newOrderEntryDyn, orderDyn);
            xlog = XMftOrderChangeLogUtils.makeUpXMftorderChangeLog("B", xOrderDy, xOrderDyEntry, addSeqMap, changetime);
        }
        return xlog;
    }


    /**
     * Copies the listed header fields, then sets the id to the order's id, the bill date to now, a
     * fixed reason text, and the current user as creator.
     */
    private void packageXorderDyn(DynamicObject xOrderDy, DynamicObject orderDy) {
        if (null != orderDy && null != xOrderDy) {
            for (String xmftorderFromOrderField : xmftorderFromOrderFields) {
                xOrderDy.set(xmftorderFromOrderField, orderDy.get(xmftorderFromOrderField));
            }
            xOrderDy.set("id", orderDy.get("id"));
            xOrderDy.set("billdate", new Date());
            xOrderDy.set("reason", ResManager.loadKDString("排产计划联动调整计划开工时间", "OrderCommonService_5", "bd-mpdm-business", new Object[0]));
            xOrderDy.set("creator", RequestContext.get().getUserId());
        }

    }

    /**
     * Copies the listed entry fields, marks change type "B", and stores the source bill number,
     * id, entry id and entry seq as strings.
     */
    private void packageXorderEntryDyn(DynamicObject xOrderEntryDy, DynamicObject orderEntryDy, DynamicObject orderDyn) {
        if (null != orderEntryDy && null != xOrderEntryDy) {
            for (String xmftorderEntryFromOrderEntryField : xmftorderEntryFromOrderEntryFields) {
                xOrderEntryDy.set(xmftorderEntryFromOrderEntryField, orderEntryDy.get(xmftorderEntryFromOrderEntryField));
            }
            xOrderEntryDy.set("changetype", "B");
            xOrderEntryDy.set("srcbillno", orderDyn.getString("billno"));
            xOrderEntryDy.set("srcbillid", orderDyn.getString("id"));
            xOrderEntryDy.set("srcbillentryid", orderEntryDy.getString("id"));
            xOrderEntryDy.set("srcbillentryseq", orderEntryDy.getString("seq"));
        }
    }


    /**
     * For each bill in the success list, the requested entries of that bill are marked successful.
     * For each error or validation info with a key, they are marked failed with its message, which
     * overwrites a success for the same bill. If the overall result is not a success, every id in
     * orderEntryIdList not marked here is marked failed with the overall message, even if it
     * belongs to a bill outside this operation.
     */
    private void packageEntryOpResultInfo(OperationResult invalidResult, Map<Long, List<Long>> orderIdAndEntryIdMap,
                                          Set<Long> orderEntryIdList, Map<Long, Map<String, Object>> result) {

        List<Object> invalidSuccessPkIds = invalidResult.getSuccessPkIds();
        Set<Long> set = new HashSet<>(16);
        for (Object invalidSuccessPkIdObj : invalidSuccessPkIds) {
            if (null != invalidSuccessPkIdObj) {
                Long invalidSuccessPkId = Long.parseLong(invalidSuccessPkIdObj.toString());
                List<Long> entryIds = orderIdAndEntryIdMap.get(invalidSuccessPkId);
                // 只保留传入参数中实际的值
                entryIds.retainAll(orderEntryIdList);
                for (Long entryId : entryIds) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("success", "true");
                    temp.put("message", ResManager.loadKDString("操作成功。", "OrderCommonService_0", "bd-mpdm-business", new Object[0]));
                    result.put(entryId, temp);
                    set.add(entryId);
                }
            }
        }
        List<IOperateInfo> allErrorOrValidateInfo = invalidResult.getAllErrorOrValidateInfo();
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            Object pkValue = iOperateInfo.getPkValue();
            if (null != pkValue) {
                // Error keys are normalized to Long the same way, so a bill id is found whatever
                // type the info carries.
                Long invalidFailPkId = Long.parseLong(pkValue.toString());
                List<Long> entryIds = orderIdAndEntryIdMap.get(invalidFailPkId);
                // 只保留传入参数中实际的值
                entryIds.retainAll(orderEntryIdList);
                for (Long entryId : entryIds) {
                    Map<String, Object> temp = new HashMap<>(16);
                    temp.put("success", "false");
                    temp.put("message", iOperateInfo.getMessage());
                    result.put(entryId, temp);
                    set.add(entryId);
                }
            }
        }
        // 操作结果不成功时，将未统计到的传入分录ID标记为失败
        if (CollectionUtils.isNotEmpty(orderEntryIdList) && (!invalidResult.isSuccess())) {
            Set<Long> unmarkedIds = new HashSet<>(orderEntryIdList);
            unmarkedIds.removeAll(set);
            for (Long aLong : unmarkedIds) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("success", "false");
                temp.put("message", invalidResult.getMessage());
                result.put(aLong, temp);
            }
        }
    }
}
