/*
 * Closes production order entries after checking the order and the bills pushed from it.
 * checkPushInfoAndClose first picks the order entity from the order type and loads every order
 * holding any requested entry. It skips orders that are not audited or that have an unaudited
 * target bill, then marks each eligible entry closed with one shared timestamp. canClose holds the
 * per-entry rules, and hasUnauditedTargetBill checks the downstream bills of one order. Only
 * orders with at least one changed entry are saved, in a single batch call at the end.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单关闭工具类：校验下推信息后关闭工单分录
 */
public class OrderCloseTplUtils {

    private static final Log logger = LogFactory.getLog(OrderCloseTplUtils.class);

    /** 业务状态：关闭 */
    private static final String BIZSTATUS_CLOSE = "C";

    /**
     * 校验下推信息并关闭工单分录。
     * 只关闭已审核工单上尚未关闭的分录；工单下推的下游单据有未审核的，该工单的分录都不关闭；
     * 自动关闭时分录须已完工；领料单关闭工单时分录须已领料。
     *
     * @param manuEntryIds 工单分录ID
     * @param modetype 工单类型：1 生产工单，2 委外工单，9 工程生产工单
     * @param autoflag 是否自动关闭工单
     * @param closeorder 领料单是否关闭工单：1 是
     */
    public static void checkPushInfoAndClose(Set<Long> manuEntryIds, String modetype, Boolean autoflag,
        String closeorder) {
        // Null or empty input returns before any query, so nothing is loaded or saved.
        if (manuEntryIds == null || manuEntryIds.isEmpty()) {
            return;
        }
        String orderEntity = getOrderEntity(modetype);
        String selectFields = "id,billno,billstatus,treeentryentity.id,treeentryentity.bizstatus,"
            + "treeentryentity.taskstatus,treeentryentity.pickstatus,treeentryentity.closetime";
        // Only the listed fields are loaded, and these are enough for the checks and the two
        // fields set below. The entry loop still tests each entry against the requested set, so
        // only the requested entries change.
        DynamicObject[] orders = BusinessDataServiceHelper.load(orderEntity, selectFields,
            new QFilter("treeentryentity.id", "in", manuEntryIds).toArray());
        // The time is taken once before the loop, so every entry closed in one call gets the same
        // close time.
        Date now = new Date();
        List<DynamicObject> closedOrders = new ArrayList<>(orders.length);
        for (DynamicObject order : orders) {
            // Status C means audited. Any other status skips the whole order, including all of its
            // requested entries.
            if (!"C".equals(order.getString("billstatus"))) {
                logger.info(String.format("工单%s未审核，不关闭", order.getString("billno")));
                continue;
            }
            // One unaudited downstream bill blocks every entry of this order, not just the entry
            // it came from.
            if (hasUnauditedTargetBill(orderEntity, order.getLong("id"))) {
                logger.info(String.format("工单%s存在未审核的下游单据，不关闭", order.getString("billno")));
                continue;
            }
            boolean closed = false;
            for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
                if (manuEntryIds.contains(entry.getLong("id"))
                    && canClose(entry, Boolean.TRUE.equals(autoflag), "1".equals(closeorder))) {
                    entry.set("bizstatus", BIZSTATUS_CLOSE);
                    entry.set("closetime", now);
                    closed = true;
                }
            }
            // Only changed orders are collected, so the save never touches an order left as it
            // was.
            if (closed) {
                closedOrders.add(order);
            }
        }
        // With nothing closed, no save call is made.
        if (!closedOrders.isEmpty()) {
            SaveServiceHelper.save(closedOrders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 工单类型对应的工单实体
     */
    private static String getOrderEntity(String modetype) {
        // Type "2" gives om_mftorder and "9" gives prop_mftorder. Any other value, including "1"
        // and null, falls through to pom_mftorder.
        if ("2".equals(modetype)) {
            return "om_mftorder";
        }
        if ("9".equals(modetype)) {
            return "prop_mftorder";
        }
        return "pom_mftorder";
    }

    /**
     * 分录能否关闭：未关闭；自动关闭须已完工；领料单关闭须已领料
     */
    private static boolean canClose(DynamicObject entry, boolean autoflag, boolean closeByPick) {
        // An entry that is already closed is never closed again, so it keeps its first close time.
        if (BIZSTATUS_CLOSE.equals(entry.getString("bizstatus"))) {
            return false;
        }
        if (autoflag && !ManuBillTaskStatusEnum.ENDWORK.getValue().equals(entry.getString("taskstatus"))) {
            return false;
        }
        // With closeByPick false this returns true. Otherwise the entry passes unless its pick
        // status equals the not-started value.
        return !closeByPick || !ManuBillPickStatusEnum.NOBEGINWORK.getValue().equals(entry.getString("pickstatus"));
    }

    /**
     * 工单下推的下游单据中是否有未审核的
     */
    private static boolean hasUnauditedTargetBill(String orderEntity, Long orderId) {
        // The result maps each target entity name to the IDs of the bills pushed from this single
        // order.
        Map<String, HashSet<Long>> targetBills =
            BFTrackerServiceHelper.findTargetBills(orderEntity, new Long[] {orderId});
        for (Map.Entry<String, HashSet<Long>> target : targetBills.entrySet()) {
            QFilter filter = new QFilter("id", "in", target.getValue());
            // Each target entity gets one existence query for bills whose status is not C. The
            // first hit stops the scan, and an empty map returns false.
            filter.and("billstatus", "!=", "C");
            if (QueryServiceHelper.exists(target.getKey(), filter.toArray())) {
                return true;
            }
        }
        return false;
    }
}
