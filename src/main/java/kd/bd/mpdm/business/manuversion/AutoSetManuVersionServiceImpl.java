/*
 * Finds, for each requested row, the production versions that fit its organization, material
 * version, quantity and date, and groups the results by organization and then material. Each row
 * builds a filter list and asks MftOrderSetManuVersionHelper for the matching version ids. The
 * version objects are then loaded through MsManuVersionQueryHelper's cache, keeping the id order
 * the helper returned.
 */
package kd.bd.mpdm.business.manuversion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.MftOrderSetManuVersionHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 自动设置生产版本微服务（bd.mpdm.IAutoSetManuVersionService）
 *
 * 按组织、物料、数量、日期、工作中心批量匹配已审核且可用的生产版本，
 * 查询条件与排序沿用 MftOrderSetManuVersionHelper。
 */
public class AutoSetManuVersionServiceImpl {

    /**
     * 批量获取生产版本
     *
     * @param params 每行一个分录：bizorg 业务组织，materialInfo 物料版本（生产信息），material 物料，
     *               bomdate 日期，qty 数量，workcenter 工作中心（可无）
     * @return key：业务组织，value：（key：物料，value：适用的生产版本，按生效日期、审核时间倒序）
     */
    public Map<Object, Map<Object, Set<DynamicObject>>> getBatchManuVersion(List<Map<String, Object>> params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>(16);
        MftOrderSetManuVersionHelper helper = new MftOrderSetManuVersionHelper();
        for (Map<String, Object> param : params) {
            Object bizOrg = param.get("bizorg");
            // Organizations are added on first use, so every row's bizorg appears in the result
            // even if no version matches.
            Map<Object, Set<DynamicObject>> orgVersions = result.computeIfAbsent(bizOrg, k -> new HashMap<>(16));
            Object materialId = param.get("material");
            // Only the first row per organization and material is queried; later rows with the
            // same material reuse its result even if their quantity, date or work center differ.
            if (orgVersions.containsKey(materialId)) {
                continue;
            }
            Date bomDate = (Date)param.get("bomdate");
            Date dayStart = MftOrderSetManuVersionHelper.getStartOfDay(bomDate);
            BigDecimal qty = (BigDecimal)param.get("qty");
            List<QFilter> qfList = new ArrayList<>(16);
            // bizorg must be a Long; it limits versions to those the organization may use.
            qfList.add(BaseDataServiceHelper.getBaseDataFilter("pdm_manuversion", (Long)bizOrg));
            qfList.add(new QFilter("status", "=", "C"));
            qfList.add(new QFilter("enable", "=", "1"));
            qfList.add(new QFilter("material", "=", param.get("materialInfo")));
            qfList.add(new QFilter("beginqty", "<=", qty));
            qfList.add(new QFilter("endqty", ">=", qty));
            // The version must cover the whole day: it starts at or before the start of the
            // bomdate day and ends at or after that day's end.
            qfList.add(new QFilter("begindate", "<=", dayStart));
            qfList.add(new QFilter("enddate", ">=", MftOrderSetManuVersionHelper.getEndOfDay(bomDate)));
            List<Object> manuIds = new ArrayList<>(16);
            Object workCenter = param.get("workcenter");
            if (workCenter != null) {
                // A copy, so the work-center condition stays out of qfList for the fallback query.
                List<QFilter> wcList = new ArrayList<>(qfList);
                wcList.add(new QFilter("workcenter", "=", workCenter));
                manuIds = helper.manuVerSetIds(wcList);
            }
            // 按工作中心查不到时，去掉工作中心条件重新查询
            if (manuIds.isEmpty()) {
                manuIds = helper.manuVerSetIds(qfList);
            }
            // Insertion order follows manuIds, which keeps the helper's ordering in the set.
            Set<DynamicObject> versions = new LinkedHashSet<>(manuIds.size());
            Map<Object, DynamicObject> versionMap = MsManuVersionQueryHelper.getDataCacheBySet(new HashSet<>(manuIds));
            for (Object manuId : manuIds) {
                versions.add(versionMap.get(manuId));
            }
            orgVersions.put(materialId, versions);
        }
        return result;
    }
}
