/*
 * Reads one warehouse by ID through the platform's single-record cached loader, so repeated
 * lookups can come from the cache.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库（bd_warehouse）查询辅助类
 */
public class WarehouseQueryHelper {

    private static final String ENTITY = "bd_warehouse";

    /**
     * 按ID获取仓库
     *
     * @param id 仓库ID
     * @return 仓库，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
