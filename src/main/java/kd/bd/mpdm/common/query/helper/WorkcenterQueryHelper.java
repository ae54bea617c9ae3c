/*
 * Reads one work centre by ID through the platform's single-record cached loader, so repeated
 * lookups can come from the cache.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工作中心（mpdm_workcentre）查询辅助类
 */
public class WorkcenterQueryHelper {

    private static final String ENTITY = "mpdm_workcentre";

    /**
     * 按ID获取工作中心
     *
     * @param id 工作中心ID
     * @return 工作中心，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
