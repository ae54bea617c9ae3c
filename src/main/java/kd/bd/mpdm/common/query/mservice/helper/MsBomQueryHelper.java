/*
 * Reads production BOMs, either one by ID from the cache or the first BOM valid for a material on
 * an expansion date. getBomFromCache builds its query filters step by step and loads the matching
 * BOMs in sorted order. It then returns the first BOM whose version dates cover the date.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 生产BOM（pdm_mftbom）查询辅助类
 */
public class MsBomQueryHelper {

    private static final String ENTITY = "pdm_mftbom";

    /**
     * 按ID获取生产BOM
     *
     * @param id BOM ID
     * @return BOM，不存在时为 null
     */
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, ENTITY);
    }

    /**
     * 取物料在组织下、扩展日有效的BOM：已审核、可用，BOM类型在给定范围内（为空不限），
     * 制造版本指定了BOM时只取该BOM；BOM有版本时扩展日须在版本的生效、失效日期之间。
     *
     * @param material         物料（bd_material）
     * @param orgId            组织ID
     * @param manuversion      制造版本，可为空
     * @param bomTypeIDSet     BOM类型ID，可为空
     * @param expandDate       扩展日
     * @param selectProperties 查询字段
     * @param orderByStr       排序，为空时按编码
     * @return 首个有效BOM，没有时为 null
     */
    public static DynamicObject getBomFromCache(DynamicObject material, long orgId, DynamicObject manuversion,
            Set<Long> bomTypeIDSet, Date expandDate, String selectProperties, String orderByStr) {
        // A null material returns null before any query is run.
        if (material == null) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId));
        filters.add(new QFilter("materialid", "=", material.getPkValue()));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        // A null or empty type set adds no type filter, so BOMs of every type are allowed.
        if (bomTypeIDSet != null && !bomTypeIDSet.isEmpty()) {
            filters.add(new QFilter("type", "in", bomTypeIDSet));
        }
        DynamicObject versionBom = manuversion == null ? null : manuversion.getDynamicObject("bom");
        // When the manufacturing version names a BOM, the query is narrowed to that one ID and the
        // other filters still apply. So if that BOM belongs to another material or is not audited,
        // the method returns null.
        if (versionBom != null) {
            filters.add(new QFilter("id", "=", versionBom.getPkValue()));
        }
        // A null or blank order falls back to "number", so among the valid BOMs the one earliest
        // by number wins.
        String orderBy = orderByStr == null || orderByStr.trim().isEmpty() ? "number" : orderByStr;
        DynamicObject[] boms = BusinessDataServiceHelper.load(ENTITY, selectProperties,
                filters.toArray(new QFilter[0]), orderBy);
        for (DynamicObject bom : boms) {
            DynamicObject version = bom.getDynamicObject("version");
            // A BOM with no version, or a call with no expansion date, is returned at once without
            // any date check.
            if (version == null || expandDate == null) {
                return bom;
            }
            Date effectDate = version.getDate("effectdate");
            Date invalidDate = version.getDate("invaliddate");
            // Both ends of the range are inclusive, and a null end is treated as open. For
            // example, with effect day 10 and invalid day 20, day 20 passes and day 21 fails, and
            // the loop moves on to the next BOM.
            if ((effectDate == null || !expandDate.before(effectDate))
                    && (invalidDate == null || !expandDate.after(invalidDate))) {
                return bom;
            }
        }
        return null;
    }
}
