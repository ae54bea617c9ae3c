/*
 * Holds two lookup maps that callers fill themselves: orders keyed by order ID, and order entries
 * keyed by entry ID. The getters return the live maps, not copies, so every change a caller makes
 * is seen by all other holders of this object.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成组件清单用到的工单数据：按工单ID存工单，按分录ID存工单分录
 */
public class OrderBaseData {
    private final Map<Long, DynamicObject> orders = new HashMap<>(16);
    private final Map<Long, DynamicObject> orderEntrys = new HashMap<>(16);

    public Map<Long, DynamicObject> getOrders() {
        return orders;
    }

    public Map<Long, DynamicObject> getOrderEntrys() {
        return orderEntrys;
    }
}
