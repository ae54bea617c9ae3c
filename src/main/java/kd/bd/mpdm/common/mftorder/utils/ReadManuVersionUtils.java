/*
 * Copies the production version from production order entries onto the operation plans that point
 * at them through mftentryseq. It only changes the plan objects in memory and does not save them.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 重读生产版本工具类
 */
public class ReadManuVersionUtils {

    /**
     * 工序计划按其生产工单分录重读生产版本：分录有生产版本时，写到对应的工序计划上
     *
     * @param entityName     工序计划实体标识
     * @param orderEntryMap  生产工单分录ID -> 分录
     * @param technics       工序计划
     * @param orderEntryIds  要重读的生产工单分录ID
     */
    public static void updateTechnics(String entityName, Map<Long, DynamicObject> orderEntryMap,
            List<DynamicObject> technics, List<Long> orderEntryIds) {
        for (DynamicObject technic : technics) {
            DynamicObject mftentryseq = technic.getDynamicObject("mftentryseq");
            // Plans with no entry link, or whose entry ID is not in orderEntryIds, are left alone.
            // orderEntryIds is a List, so each check scans it in full.
            if (mftentryseq == null || !orderEntryIds.contains(mftentryseq.getLong("id"))) {
                continue;
            }
            DynamicObject orderEntry = orderEntryMap.get(mftentryseq.getLong("id"));
            // A missing entry, or an entry with no version, leaves the plan's current version in
            // place instead of clearing it.
            if (orderEntry != null && orderEntry.getDynamicObject("manuversion") != null) {
                technic.set("manuversion", orderEntry.getDynamicObject("manuversion"));
            }
        }
    }
}
