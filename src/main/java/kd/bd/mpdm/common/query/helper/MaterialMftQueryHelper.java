/*
 * Reads material production info records through the platform's cached loaders, either one by ID
 * or several at once from an ID set.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息（bd_materialmftinfo）查询辅助类
 */
public class MaterialMftQueryHelper {

    private static final String ENTITY = "bd_materialmftinfo";

    /**
     * 按ID获取物料生产信息
     *
     * @param id 物料生产信息ID
     * @return 物料生产信息，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /**
     * 按ID集合批量获取物料生产信息
     *
     * @param ids 物料生产信息ID集合
     * @return key：物料生产信息ID，value：物料生产信息；不存在的ID不在其中
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<?> ids) {
        // ids must not be null, because toArray is called on it before the loader runs.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
    }
}
