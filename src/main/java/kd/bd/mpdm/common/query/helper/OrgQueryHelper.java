/*
 * Reads organizations through the platform's cached loaders, either one by ID or several at once
 * from an ID set.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织（bos_org）查询辅助类
 */
public class OrgQueryHelper {

    private static final String ENTITY = "bos_org";

    /**
     * 按ID集合批量获取组织
     *
     * @param ids 组织ID集合
     * @return key：组织ID，value：组织；不存在的ID不在其中
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<?> ids) {
        // ids must not be null, because toArray is called on it. IDs with no matching record are
        // absent from the returned map.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
    }

    /**
     * 按ID获取组织
     *
     * @param id 组织ID
     * @return 组织，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
