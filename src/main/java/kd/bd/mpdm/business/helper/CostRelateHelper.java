/*
 * Builds a map from organization id to the day before that organization's earliest cost-accounting
 * start date, using the rows returned by MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo.
 * The array overload gathers the org ids of records flagged isinitbill and passes them to the set
 * overload. The set overload makes one batched query for all those ids and shifts each returned
 * date back by one day.
 */
package kd.bd.mpdm.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.otherapp.MpdmUseMaccBizServiceHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本相关辅助工具类
 *
 */
public class CostRelateHelper {

    /**
     * 获取各组织成本最早启用日期的前一天
     *
     * @param orgIds 组织id集合
     * @return 组织id与日期的映射
     */
    public static Map<Long, java.util.Date> getCostSubOneDateMap(Set<Long> orgIds) {
        // Both early exits return this same new HashMap, so callers get an empty, non-null map for
        // null or empty input.
        Map<Long, java.util.Date> orgId_earliestBeginDate = new HashMap<>(16);
        if (orgIds == null) {
            return orgId_earliestBeginDate;
        }
        if (orgIds.isEmpty()) {
            return orgId_earliestBeginDate;
        }
        List<Map<String, Object>> dataList = MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(new ArrayList<>(orgIds),
                "04");
        for (Map<String, Object> dataMap : dataList) {
            // A row is skipped if it has no orgId, or if its earliestBeginDate is not a Date (null
            // included), so that org is absent from the result. orgId is parsed through toString,
            // so a non-numeric value throws NumberFormatException.
            Object orgId = dataMap.get("orgId");
            if (orgId != null) {
                Object earliestBeginDate = dataMap.get("earliestBeginDate");
                if (earliestBeginDate instanceof Date) {
                    Date date = (Date) earliestBeginDate;
                    // The date is moved back one day through DateUtils.addDay(date, -1). If
                    // several rows share an orgId, the last one overwrites the earlier ones.
                    orgId_earliestBeginDate.put(Long.valueOf(orgId.toString()), DateUtils.addDay(date, -1));
                }
            }
        }
        return orgId_earliestBeginDate;
    }

    /**
     * 获取初始化单据所属组织成本最早启用日期的前一天
     *
     * @param manuObjs 单据集合
     * @return 组织id与日期的映射
     */
    public static Map<Long, java.util.Date> getCostSubOneDateMap(DynamicObject[] manuObjs) {
        Set<Long> orgIds = new HashSet<>(16);
        for (DynamicObject mftOrder : manuObjs) {
            // 是否初始化单据
            boolean isinitbill = mftOrder.containsProperty("isinitbill") && mftOrder.getBoolean("isinitbill");
            if (isinitbill) {
                // Ids that isNotEmptyId rejects are dropped, and the set merges orgs shared by
                // several records. A null manuObjs array throws NullPointerException in the loop
                // above.
                Long orgID = MpdmDyObjUtils.getDyObjId(mftOrder.get("org"));
                if (MpdmDyObjUtils.isNotEmptyId(orgID)) {
                    orgIds.add(orgID);
                }
            }
        }
        return getCostSubOneDateMap(orgIds);
    }
}
