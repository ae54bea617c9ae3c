/*
 * Looks up the audited, enabled inventory-info record of a material, optionally limited to the
 * base data an organization may use, and loads it from the cache.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料库存信息（bd_materialinventoryinfo）辅助类
 */
public class MaterialInvInfoHelper {

    private static final String ENTITY = "bd_materialinventoryinfo";

    /**
     * 取物料在组织下可用的库存信息（已审核、可用）
     *
     * @param org 组织，为空时不按组织过滤
     * @param material 物料（bd_material）
     * @return 物料库存信息，没有时为 null
     */
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        if (material == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(4);
        if (org != null) {
            // The organization's primary key must be a Long, as it is cast.
            filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY, (Long) org.getPkValue()));
        }
        filters.add(new QFilter("masterid", "=", material.getPkValue()));
        // Status C and enable 1 are the audited and enabled conditions the method comment names.
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache(ENTITY, filters.toArray(new QFilter[0]));
    }
}
