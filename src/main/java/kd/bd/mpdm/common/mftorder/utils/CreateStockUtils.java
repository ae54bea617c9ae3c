/*
 * Provides building blocks for generating component lists: indexing work orders and their entries
 * by id, creating bill or entry objects with fresh ids, and defaulting a row's supply
 * organization, warehouse and location.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成组件清单工具类
 */
public class CreateStockUtils {

    /**
     * 把工单及其分录放入基础数据，供按BOM展开组件清单时取用
     *
     * @param orders 生产工单
     * @param baseData 基础数据
     * @param stockName 组件清单单据标识
     */
    public static void putOrderMap(List<DynamicObject> orders, OrderBaseData baseData, String stockName) {
        for (DynamicObject order : orders) {
            // Both maps are keyed by id, so a repeated order or entry replaces the earlier object.
            baseData.getOrders().put(order.getLong("id"), order);
            for (DynamicObject orderEntry : order.getDynamicObjectCollection("treeentryentity")) {
                baseData.getOrderEntrys().put(orderEntry.getLong("id"), orderEntry);
            }
        }
    }

    /**
     * 新建带ID的单据对象，名称为“单据标识.分录标识”时新建该分录的行
     *
     * @param name 单据标识或“单据标识.分录标识”
     * @param orm ORM
     * @return 新对象
     */
    public static DynamicObject getNewDynamicObject(String name, ORM orm) {
        // For a name like bill.entry, a header object is built only to get the entry row type. The
        // new row is not added to that collection, and its id is generated for the full dotted
        // name.
        int dot = name.indexOf('.');
        DynamicObject obj;
        if (dot < 0) {
            obj = orm.newDynamicObject(name);
        } else {
            DynamicObjectCollection rows = orm.newDynamicObject(name.substring(0, dot))
                    .getDynamicObjectCollection(name.substring(dot + 1));
            obj = new DynamicObject(rows.getDynamicObjectType());
        }
        obj.set("id", orm.genLongId(name));
        return obj;
    }

    /**
     * 组件清单分录的默认供应组织、仓库和库位：未填的供应组织取生产组织，
     * 未填的仓库、库位取组件物料生产信息（bd_materialmftinfo）上的仓库、库位
     *
     * @param stockEntry 组件清单分录
     * @param orderEntry 生产工单分录
     * @param org 生产组织
     * @param entityName 组件清单单据标识
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
            String entityName) {
        // The supply organization is defaulted independently of the warehouse check below, so it
        // is filled even when a warehouse is already set.
        if (stockEntry.get("supplyorgid") == null) {
            stockEntry.set("supplyorgid", org);
        }
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        // An existing warehouse leaves both warehouse and location untouched; otherwise both come
        // from the material's manufacturing info, replacing any location already there.
        if (stockEntry.get("warehouseid") != null || material == null) {
            return;
        }
        DynamicObject mftInfo = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_materialmftinfo");
        if (mftInfo != null) {
            stockEntry.set("warehouseid", mftInfo.get("warehouse"));
            stockEntry.set("location", mftInfo.get("location"));
        }
    }
}
