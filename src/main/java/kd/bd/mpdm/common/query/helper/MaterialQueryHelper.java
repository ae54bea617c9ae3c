/*
 * Reads materials through the platform's cached loaders, either one by ID or several at once from
 * an ID set.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料（bd_material）查询辅助类
 */
public class MaterialQueryHelper {

    private static final String ENTITY = "bd_material";

    /**
     * 按ID集合批量获取物料
     *
     * @param ids 物料ID集合
     * @return key：物料ID，value：物料；不存在的ID不在其中
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<?> ids) {
        // ids must not be null, because toArray is called on it. IDs with no matching record are
        // simply absent from the returned map.
        return BusinessDataServiceHelper.loadFromCache(ids.toArray(), ENTITY);
    }

    /**
     * 按ID获取物料
     *
     * @param id 物料ID
     * @return 物料，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }
}
