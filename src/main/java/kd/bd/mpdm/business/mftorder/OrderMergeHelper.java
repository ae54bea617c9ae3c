/*
 * Static helpers for the merging of manufacturing orders: pushing selected rows into a target bill
 * through a conversion rule, running bill operations that turn failure into an exception, and
 * reading order, stock, process-route, merge and change data. The methods share no state, so they
 * can be called in any order. Most queries take a set of order IDs and return either loaded
 * objects or the subset of IDs that meet a condition. Lookups on merge source entries read table
 * t_pom_mgsrcentry on the "scm" route with raw SQL, and every DataSet they open is closed in a
 * finally block.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Has only static methods, so it is used without creating an instance.
 */
public class OrderMergeHelper {


    /**
     * 下推生单
     *
     * @param formView 界面
     * @param ruleId 转换规则ID
     * @param srcEntityNumber 源单标识
     * @param targetEntityNumber 目标单标识
     * @param selectedRows 选中单据
     * @param pushArgs 下推参数
     * @return 下推结果
     */
    public static ConvertOperationResult pushTo(IFormView formView,List<ListSelectedRow> selectedRows, String ruleId, String srcEntityNumber,
                                                String targetEntityNumber,
                                                PushArgs pushArgs) {
        // The caller's PushArgs is changed in place, so the same object passed to the Push display
        // calls below carries the source, target and rows set here.
        pushArgs.setSourceEntityNumber(srcEntityNumber);
        pushArgs.setTargetEntityNumber(targetEntityNumber);
        // A conversion report is requested so that Push.showReport has something to show when
        // nothing is generated.
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(false);
        // A blank rule ID leaves any rule already set on pushArgs unchanged.
        if (StringUtils.isNotBlank(ruleId)) {
            pushArgs.setRuleId(ruleId);
        }
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        if (formView != null) {
            // The number of generated bills is the count of cached pages plus saved bill IDs; for
            // example 2 cached pages and 0 saved IDs gives 2, which opens the multi-bill view.
            if (pushResult.isSuccess() && pushResult.getCachePageIds().size() + pushResult.getTargetBillIds().size() != 0) {
                if (pushResult.getCachePageIds().size() + pushResult.getTargetBillIds().size() == 1) {
                    Push.showTargetBill(formView,pushArgs,pushResult,false);
                } else {
                    Push.showMultiTargetBills(formView,pushArgs,pushResult,false);
                }
            } else {
                // Reached on failure, or on success when the count is zero, so the user always
                // sees the report rather than an empty view.
                Push.showReport(formView,pushArgs,pushResult);
            }
        }
        return pushResult;
    }


    /**
     *  获取结果错误信息
     *
     * @param operationResult
     * @return
     */
    public static String getOperationResultErrorInfos(OperationResult operationResult) {
        // A successful result gives an empty string, so callers can test the text for emptiness.
        if (operationResult.isSuccess()) {
            return "";
        }
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Errors and successful keys are counted together to tell a batch apart from a single-bill
        // operation; for example 3 errors and 4 successes gives 7, so the batch branch joins the
        // three messages.
        int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
        if (size > 1) {
            StringBuilder stringBuilder = new StringBuilder();
            int len = errorInfos.size();
            // At most the first five error messages are joined, each separated by a newline.
            for (int i = 0; i < 5 && i < len; i++) {
                stringBuilder.append(errorInfos.get(i).getMessage());
                if (i < errorInfos.size() - 1) {
                    stringBuilder.append("\n");
                }
            }
            return stringBuilder.toString();
        } else {
            if (!errorInfos.isEmpty()) {
                // The cast assumes a lone entry in this list is an OperateErrorInfo.
                OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
                String msg = errorInfo.getMessage() == null ? "" : errorInfo.getMessage();
                return msg;
            } else {
                // With no error entries, the result's own message is used, with null turned into
                // an empty string.
                String msg = operationResult.getMessage() == null ? "" : operationResult.getMessage();
                return msg;
            }
        }
    }

    /**
     * 调用单据操作，失败时抛出异常
     *
     * @param entityNumber
     * @param billIds
     */
    public static void callBillOperation(String entityNumber, Set<Object> billIds, String operation) {
        // Warnings and interactive prompts are suppressed and validation is not strict, so the
        // operation runs without user confirmation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("strictvalidation", String.valueOf(false));
        OperationResult deleteResult = OperationServiceHelper.executeOperate(operation, entityNumber, billIds.toArray(),
                option);
        // Any failure is raised as a KDBizException whose text comes from
        // getOperationResultErrorInfos, so callers only see success by a normal return.
        if (!deleteResult.isSuccess()) {
            String operationResultErrorInfos = getOperationResultErrorInfos(deleteResult);
            throw new KDBizException(String.format(ResManager.loadKDString("调用单据操作失败：%1$s", "OrderMergeHelper_0", "bd-mpdm-business", new Object[0]),
                    operationResultErrorInfos));
        }
    }


    /**
     *  获取实体所有字段Id
     *
     * @param entityKey
     * @param entryEntityKey
     * @return
     */
    public static String getAllEntryFields(String entityKey, String entryEntityKey) {
        // The header "id" always comes first and each entry field follows as entryKey.field; for
        // example entry "entry" with fields qty and material gives "id,entry.qty,entry.material"
        // in the key set's iteration order.
        StringBuilder sb = new StringBuilder("id");

        EntityType subEntryType = getEntityType(entityKey, entryEntityKey);
        Set<String> keySet = subEntryType.getFields().keySet();
        // isGroupNode is left out of the selection list.
        keySet.remove("isGroupNode");
        for (String entryField : keySet) {
            sb.append(',');
            sb.append(entryEntityKey);
            sb.append('.');
            sb.append(entryField);
        }
        return sb.toString();
    }


    /**
     *  获取分录实体类型
     *
     * @param entityKey
     * @param entryEntityKey
     * @return
     */
    public static EntityType getEntityType(String entityKey, String entryEntityKey) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityKey);
        // Looks up the entry or sub-entry by its key among all entities of the main type.
        EntityType subEntryType = (EntityType) mainType.getAllEntities().get(entryEntityKey);
        return subEntryType;
    }


    /**
     * Loads the orders with the given IDs, with header status, transaction type flags and the tree
     * entry status fields; an empty ID set gives null, not an empty array.
     */
    public static DynamicObject[] getMftOrderDataMap(Set<Long> ids, String entityid) {
        DynamicObject[] result = null;
        if (!ids.isEmpty()) {
            DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(entityid);
            StringBuilder selectFields = new StringBuilder("id,billno,billstatus,billtype,biztype,transactiontype.id,transactiontype.isinnerprocess,transactiontype.isprocedure,org.id,");
            selectFields.append("treeentryentity,treeentryentity.id,treeentryentity.seq,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.producttype");
            // The entity type's name is used as the load target.
            result = BusinessDataServiceHelper.load(entityType.getName(), selectFields.toString(), new QFilter[]{new QFilter("id", "in", ids)});
        }
        return result;
    }

    /**
     * 根据订单分录ID查询合并生产订单
     *
     * @param orderIds
     * @return
     */
    public static Set<Long> queryMergeOrderOut(Set<Long> orderIds) {
        Set<Long> result = new HashSet<>(16);
        // A null or empty set gives an empty result without touching the database.
        if (orderIds == null || orderIds.size() < 1) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Looks up merge source entries by forderid; the result holds each order ID that appears
        // in at least one merge, with duplicates collapsed by the set.
        sql.append("select forderno,forderid from t_pom_mgsrcentry where", new Object[0]);
        sql.appendIn("forderid", orderIds.toArray());
        DataSet dataSet = null;
        try {
            dataSet = DB.queryDataSet(OrderMergeHelper.class.getName(), DBRoute.of("scm"), sql);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long orderEntryId = row.getLong("forderid");
                result.add(orderEntryId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return result;
    }

    /**
     * 根据订单分录ID查询合并生产订单
     *
     * @param orderIds
     * @return
     */
    public static Set<Long> queryMergeOrderOutExcept(Set<Long> orderIds, long mergeid) {
        Set<Long> result = new HashSet<>(16);
        if (orderIds == null || orderIds.size() < 1) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // Same lookup as queryMergeOrderOut, but it joins to the merge header so that entries
        // belonging to merge mergeid are left out, showing which orders are already used by
        // another merge.
        sql.append("select distinct b.forderno,b.forderid from t_pom_ordermerge a ", new Object[0]);
        sql.append("inner join t_pom_mgsrcentry b on b.fid = a.fid ", new Object[0]);
        sql.append("where", new Object[0]);
        sql.append("a.fid != ? ", new Object[]{mergeid});
        // The IN clause starts with "and" because it follows the a.fid condition in the same WHERE
        // clause.
        sql.appendIn("and forderid", orderIds.toArray());
        DataSet dataSet = null;
        try {
            dataSet = DB.queryDataSet(OrderMergeHelper.class.getName(), DBRoute.of("scm"), sql);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long orderEntryId = row.getLong("forderid");
                result.add(orderEntryId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return result;
    }

    /**
     * Returns those of the given numbers that exist as pom_ordermerge bill numbers; null or blank
     * numbers read back are skipped.
     */
    public static Set<String> queryMergeOrder(Set<String> mergeOrderNos) {
        Set<String> billnos = new HashSet<>(16);
        if (mergeOrderNos == null || mergeOrderNos.size() < 1) {
            return billnos;
        }
        DataSet dataSet = null;
        try {
            dataSet = QueryServiceHelper.queryDataSet(OrderMergeHelper.class.getName(), "pom_ordermerge", "billno",
                    new QFilter[]{new QFilter("billno", "in", mergeOrderNos)}, null);
            for (Row row : dataSet) {
                Object billnoObj = row.get("billno");
                if (StringUtils.isNotBlank(billnoObj)) {
                    billnos.add(billnoObj.toString());
                }
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return billnos;
    }

    /**
     * Groups the sfc_manftech records, with their operation status rows, by the manufacturing
     * order they point to; orders without one are absent from the map.
     */
    public static Map<Long, List<DynamicObject>> queryTechMap(Set<Long> orderIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(orderIds.size());
        // The order field is compared as text, so the Long IDs are turned into strings first, and
        // an empty input gives an empty filter set.
        QFilter qfilter = new QFilter("manufactureorderid", "in", longIdsConvertToStr(orderIds));
        DynamicObject[] count = BusinessDataServiceHelper.load("sfc_manftech", "id,manufactureorderid,oprentryentity,oprentryentity.oprstatus",
                new QFilter[]{qfilter});
        for (DynamicObject dynamicObject : count) {
            // Each stored manufactureorderid is parsed back into a long to serve as the map key.
            long manufactureorderid = Long.parseLong(dynamicObject.getString("manufactureorderid"));
            List<DynamicObject> matechnics = result.computeIfAbsent(manufactureorderid, k -> new ArrayList<>(10));
            matechnics.add(dynamicObject);
        }
        return result;
    }

    /**
     * 查询订单是否生成变更单（不含状态为C的变更单）
     */
    public static Set<Long> queryStockChange(Set<Long> orderIds) {
        Set<Long> result = new HashSet<>(orderIds.size());
        // IDs are compared as strings, and change bills with status C are excluded, so the result
        // names orders that have a change bill in any other status.
        QFilter filter = new QFilter("orderid", "in", orderIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet()));
        QFilter statusFilter = new QFilter("billstatus", "!=", "C");
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet(OrderMergeHelper.class.getName(), "pom_xmftstock", "id,orderid", new QFilter[]{filter, statusFilter}, null);
            for (Row row : ds) {
                // A null orderid is read as 0, so the result may contain 0.
                String orderid = row.get("orderid") == null ? "0" : row.get("orderid").toString();
                result.add(Long.parseLong(orderid));
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return result;
    }

    public static Set<Long> queryOrderOut(Set<Long> orderIds) {
        Set<Long> result = new HashSet<>(orderIds.size());
        // Only im_mdc_mftproorder bills with status C count; the result is the set of manubillid
        // values found on their entries.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter filter = new QFilter("billentry.manubillid", "in", orderIds);
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet(OrderMergeHelper.class.getName(), "im_mdc_mftproorder", "id,billentry.manubillid manubillid", new QFilter[]{statusFilter, filter}, null);
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orderEntryId = row.getLong("manubillid");
                result.add(orderEntryId);
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return result;
    }

    public static Set<String> longIdsConvertToStr(Set<Long> orderIds) {
        Set<String> result = new HashSet<>(16);
        // Null or empty input gives a new empty set; null elements are skipped rather than turned
        // into the text "null".
        if (orderIds == null || orderIds.isEmpty()) {
            return result;
        }
        for (Long entryId : orderIds) {
            if (null != entryId) {
                result.add(entryId.toString());
            }
        }
        return result;

    }

    /**
     * Only the entries whose pid matches entityentryid are changed, and only status 5 has an
     * effect; any other status leaves every entry unchanged.
     */
    public static void updateStatusByMainProduct(DynamicObjectCollection entryCol, String entityentryid, int status, boolean flag, boolean bookDateEqualsBizDate, Date bookDate) {
        Date now = new Date();
        for (int j = 0; j < entryCol.size(); j++) {
            DynamicObject entry = entryCol.get(j);
            // pid is read with toString, so each entry must have a non-null pid.
            if (entry.get("pid").toString().equals(entityentryid)) {
                switch (status) {
                    case 5:
                        // When flag is true the entry is closed: business status C, close time set
                        // to now, and the close book date set to the short form of bookDate only
                        // when bookDate is given.
                        if (flag) {
                            entry.set("bizstatus", "C");
                            entry.set("closetime", now);
                            if (null != bookDate) {
                                entry.set("closebookdate", bookDate != null ? DateUtils.getShortDate(bookDate) : null);
                            }
                        } else {
                            // Otherwise the entry is reopened with status A and no close time; the
                            // close book date is cleared only when bookDateEqualsBizDate is true.
                            entry.set("bizstatus", "A");
                            entry.set("closetime", null);
                            if (bookDateEqualsBizDate) {
                                entry.set("closebookdate", null);
                            }
                        }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Resets the work-in-process quantity on every stock entry of the order entry's stock bill and
     * saves the bill.
     */
    public static void clearStockWipqty(Long orderEntryid, String orderEntity) {
        QFilter filter2 = new QFilter("orderentryid", "=", orderEntryid);
        String stockEntityName = "pom_mftstock";
        // Orders of entity om_mftorder keep their stock in om_mftstock; every other entity uses
        // pom_mftstock.
        if (StringUtils.equals("om_mftorder", orderEntity)) {
            stockEntityName = "om_mftstock";
        }
        DynamicObject stockDym = BusinessDataServiceHelper.loadSingle(stockEntityName,
                "stockentry,stockentry.iscannegative,stockentry.wipqty,stockentry.actissueqty,stockentry.feedingqty,stockentry.rejectedqty,stockentry.useqty", new QFilter[]{filter2});
        // With no stock bill, or no stock entries, nothing is written.
        if (stockDym != null) {
            DynamicObjectCollection stockEntryDym = stockDym.getDynamicObjectCollection("stockentry");
            if (stockEntryDym != null) {
                for (int i = 0; i < stockEntryDym.size(); i++) {
                    DynamicObject stockEntry = stockEntryDym.get(i);
                    BigDecimal actissueQty = stockEntry.getBigDecimal("actissueqty");
                    BigDecimal feedingQty = stockEntry.getBigDecimal("feedingqty");
                    BigDecimal rejectedQty = stockEntry.getBigDecimal("rejectedqty");
                    stockEntry.set("wipqty", 0);
                    // Entries allowed to go negative get a use quantity of 0; the others get
                    // issued plus fed minus rejected, for example 10 + 2 - 3 = 9.
                    if (stockEntry.getBoolean("iscannegative")) {
                        stockEntry.set("useqty", 0);
                    } else {
                        stockEntry.set("useqty", actissueQty.add(feedingQty).subtract(rejectedQty));
                    }
                }
                // One update saves all entry changes for the bill at once.
                SaveServiceHelper.update(stockDym);
            }
        }
    }

    /**
     * 获取所有生产订单的物料清单
     * @param orderids
     * @return
     */
    public static DynamicObject[] queryStocks(Map<Long,String> orderids){
        // Null or empty input gives null, not an empty array.
        if(orderids == null || orderids.size() < 1) {
            return null;
        }
        StringBuilder selectProperties = new StringBuilder(500);
        selectProperties.append("id,billno,org.id,billtype,billstatus,transactiontypeid.id,productid.id,configuredcode.id,tracknumber.id,mftdeptorgid.id,");
        selectProperties.append("billauxunit.id,auxproperty.id,bomid.id,processroute.id,orderentryid.workcenter.id,");
        selectProperties.append("stockentry.id,stockentry.seq,pid,materialid.id,entryconfiguredcode.id,bomreversion.id,batchno,qtytype,useratio,");
        selectProperties.append("rework,qtynumerator,qtydenominator,wastagerateformula,fixscrap,");
        selectProperties.append("childauxpropertyid.id,supplymode,supplierid.id,supplyorgid.id,warehouseid.id,location.id,");
        selectProperties.append("isstockallot,outorgunitid.id,outwarehouseid.id,outlocation.id,");
        selectProperties.append("issuemode,isbulkmaterial,isbackflush,backflushtime,iskeypart,overissuecontrl,issinhighlimit,");
        selectProperties.append("issinlowlimit,leadtime,demanddate,oprno,processseq,");
        selectProperties.append("replaceplan.id,priority,ismainreplace,");
        selectProperties.append("oprno,processseq");
        // Map values are order IDs and keys are order entry IDs; the two IN conditions are
        // independent, so a row matches when its order is any value and its entry is any key.
        QFilter qFilter = new QFilter("orderid", "in", orderids.values());
        qFilter.and("orderentryid", "in",orderids.keySet());
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", selectProperties.toString(), qFilter.toArray());
        return stocks;
    }

    /**
     * 获取所有的生产订单工序
     * @param orderids
     * @return
     */
    public static DynamicObject[] queryManuftech(Map<Long,String> orderids) {
        if(orderids == null || orderids.size() < 1) {
            return null;
        }
        StringBuilder selectProperties = new StringBuilder(500);
        selectProperties.append("id,billno,org.id,billtype,manufactureorderid,material.id,configuredcode.id,tracknumber.id,plantype,billstatus,processroute.id,");
        selectProperties.append("transactiontype.id,bomversion,baseunit.id,");
        selectProperties.append("proentryentity.id,proentryentity.seq,processseq,processseqname,processseqtype,processreference,processrelation,processplanbegintime,");
        selectProperties.append("processplanendtime,processoutput,processoutputdesc,processinput,processinputdesc,processplanouttime,processplanintime,");
        selectProperties.append("oprentryentity.id,oprentryentity.seq,oprparent,oprno,oprorg.id,oprworkcenter.id,oprworkshop.id,oproperation.id,oprdescription,oprctrlstrategy.id,");
        selectProperties.append("machiningtype,workstation.id,inspectiontype,oprunit.id,oprstatus,oprsourcetype,collaborative,oprinvalid,firstinspection,storagepoint,");
        selectProperties.append("upperratio,floorratio,purchaseorg.id,purchasegroup.id,purchaser.id,supplier.id,");
        selectProperties.append("actsubentryentity.id,actsubentryentity.seq,actactivity.id,actresources.id,actunit.id,actqty,actstandardformula.id,actstandardformula1.id,actplanbegintime,actplanfinishtime");

        // Values are compared with manufactureorderid and keys with mftentryseq, each as its own
        // IN condition.
        QFilter qFilter = new QFilter("manufactureorderid", "in", orderids.values());
        qFilter.and("mftentryseq", "in",orderids.keySet());
        DynamicObject[] manuftechs = BusinessDataServiceHelper.load("sfc_manftech", selectProperties.toString(), qFilter.toArray());
        return manuftechs;
    }
}
