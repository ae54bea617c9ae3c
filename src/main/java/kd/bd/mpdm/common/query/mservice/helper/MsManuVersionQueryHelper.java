/*
 * Reads manufacturing versions through the platform's cached loaders, either one by ID or several
 * at once from an ID set.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 制造版本（pdm_manuversion）查询辅助类
 */
public class MsManuVersionQueryHelper {

    private static final String ENTITY = "pdm_manuversion";

    /**
     * 按ID获取制造版本
     *
     * @param id 制造版本ID
     * @return 制造版本，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /**
     * 按ID集合批量获取制造版本
     *
     * @param ids 制造版本ID集合
     * @return key：制造版本ID，value：制造版本；不存在的ID不在其中
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        // ids must not be null, because toArray is called on it. IDs with no matching record are
        // absent from the returned map.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
    }
}
