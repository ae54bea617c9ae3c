/*
 * Supplies split-task behaviour for the om_mftorder split model. The model, process-route and
 * stock lookups are handed to static helpers with the given source entry ids. updateOrderBills
 * marks chosen order entries as finished: it reads audited inbound entries for those ids into an
 * entry-to-audit-date map, walks each bill's tree entries to set status and end time where the id
 * matches, then saves all bills in one update call. The class holds no fields, so each call builds
 * what it needs.
 */
package kd.bd.mpdm.business.mftorder.splitmodel;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.ordersplit.OrderSplitFactory;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OmSplitTaskImpl implements IOrderSplitTask {


    /**
     * Looks the model up by the fixed key on every call; updateOrderBills depends on it for the
     * name of the inbound bill entity it queries.
     */
    @Override
    public SplitModel getSplitModel() {
        return OrderSplitFactory.getSplitModel("om_mftorder");
    }

    @Override
    public DynamicObject[] getTechBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return OrderSpliteService.queryOmTechBillcol(srcEntryIdInSplitEntrys);
    }

    @Override
    public DynamicObject[] getStockBillCol(Set<Long> srcEntryIdInSplitEntrys) {
        return StockCulUtils.queryOmStocks(srcEntryIdInSplitEntrys);
    }


    /**
     * Callers must pass bills that already hold their treeentryentity rows. Only rows whose id is
     * in the set are changed, and a matching row with no audited inbound bill gets a null end
     * time.
     */
    @Override
    public void updateOrderBills(List<DynamicObject> updateBillList, Set<Long> orderEntryIdsForUpdateEndWorkTime) {
        //查询生产入库单，更新计划投产单据完工时间
        DataSet prblentryDataSet = null;
        Map<Long, Date> inBillAuditDateMap = new HashMap<>(16);
        try {

            QFilter prblentryFilter = new QFilter("billentry.manuentryid", "in", orderEntryIdsForUpdateEndWorkTime);
            prblentryFilter.and(new QFilter("billstatus", "=", "C")); // 已审核单据
            String prblentryFieldsStr = "billentry.manuentryid,auditdate";
            // Rows come back sorted by audit date ascending, and the later put replaces the
            // earlier one, so the latest audit date wins for an entry. For example, if entry 5
            // appears on bills audited on the 1st and the 3rd, the map keeps the 3rd.
            prblentryDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                    this.getSplitModel().getMftinbillEntity(), prblentryFieldsStr, prblentryFilter.toArray(), "auditdate");
            while (prblentryDataSet.hasNext()) {
                Row row = prblentryDataSet.next();
                inBillAuditDateMap.put(row.getLong("billentry.manuentryid"), row.getDate("auditdate"));
            }
        } finally {
            // Closed in finally so the data set is released even if the query or a row read
            // throws.
            if (null != prblentryDataSet) {
                prblentryDataSet.close();
            }
        }
        for (DynamicObject orderBill : updateBillList) {
            //更新任务状态和完工时间
            DynamicObjectCollection entrys = orderBill.getDynamicObjectCollection("treeentryentity");//获取分录
            for (DynamicObject entry : entrys) {
                // Parsed to a primitive long so that, once boxed, the contains check matches the
                // Long ids in the set.
                long entryId = Long.parseLong(entry.getPkValue().toString());
                if (orderEntryIdsForUpdateEndWorkTime.contains(entryId)) {
                    entry.set("taskstatus", ManuBillTaskStatusEnum.ENDWORK.getValue());
                    // Map.get returns null for an entry with no audited inbound bill, so any end
                    // time the row held before is overwritten with null.
                    entry.set("endworktime", inBillAuditDateMap.get(entryId));
                }
            }
        }
        // One batch update after all edits; bills with no matching rows are still passed in and
        // saved as they are.
        SaveServiceHelper.update(updateBillList.toArray(new DynamicObject[0]));
    }

}
