/*
 * Reads one process route by ID through the platform's single-record cached loader, so repeated
 * lookups can come from the cache.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工艺路线（pdm_route）查询辅助类
 */
public class MsProcessRouteQueryHelper {

    private static final String ENTITY = "pdm_route";

    /**
     * 按ID获取工艺路线
     *
     * @param id 工艺路线ID
     * @return 工艺路线，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
