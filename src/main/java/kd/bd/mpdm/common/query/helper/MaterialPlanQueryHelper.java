/*
 * Looks up the material plan records that an organization may use. Each query combines the
 * base-data control filter for that organization with masterid, the field holding the material ID.
 * The batch form returns results keyed by material, and the single form returns one match or null.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料计划信息（mpdm_materialplan）查询辅助类
 */
public class MaterialPlanQueryHelper {

    private static final String ENTITY = "mpdm_materialplan";

    /**
     * 按物料批量查询组织可用的物料计划信息
     *
     * @param materialIds 物料（bd_material）ID集合
     * @param orgId 组织ID
     * @return key：物料ID，value：物料计划信息
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, Long orgId) {
        Map<Object, DynamicObject> result = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (materialIds == null || materialIds.isEmpty()) {
            return result;
        }
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId),
                new QFilter("masterid", "in", materialIds)};
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(ENTITY, filters);
        // The loader keys its result by plan ID, and this loop re-keys it by masterid so callers
        // can look up by material ID. If two plans share a material, the one iterated later
        // replaces the earlier one.
        for (DynamicObject plan : plans.values()) {
            result.put(plan.getLong("masterid"), plan);
        }
        return result;
    }

    /**
     * 按物料查询组织可用的物料计划信息
     *
     * @param materialId 物料（bd_material）ID
     * @param orgId 组织ID
     * @param selectFields 查询字段，为空时取全部
     * @return 物料计划信息，没有时为 null
     */
    public static DynamicObject getDataCacheByMaterialID(long materialId, long orgId, String selectFields) {
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId),
                new QFilter("masterid", "=", materialId)};
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(ENTITY, selectFields, filters);
        // When several plans match, the result is whichever one the map's iterator yields first.
        // No sort order is applied.
        return plans.isEmpty() ? null : plans.values().iterator().next();
    }
}
