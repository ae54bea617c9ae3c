/*
 * Lists the ids of the warehouses that the base-data filter for bd_warehouse allows for a stock
 * organization.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 仓库辅助类
 */
public class WarehouseHelper {

    /**
     * 库存组织可用的全部仓库
     *
     * @param orgId 库存组织ID
     * @return 仓库ID
     */
    public static Long[] getAllWarehouseIDs(Long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
        // Only the id field is loaded from the cache, and the ids come back in the map's iteration
        // order, unsorted.
        Map<Object, DynamicObject> warehouses = BusinessDataServiceHelper.loadFromCache("bd_warehouse", "id",
                new QFilter[]{filter});
        return warehouses.values().stream().map(w -> w.getLong("id")).toArray(Long[]::new);
    }
}
