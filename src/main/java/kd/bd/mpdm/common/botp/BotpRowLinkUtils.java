/*
 * Repairs row-level BOTP links between target and source bill entries in one batch, then rewrites
 * the matching header-level tracker rows. Links are grouped by target bill and each bill is loaded
 * once. Each target entry's link sub-entries are then replaced for the source entry table, and the
 * bills are saved. Only after that are the header pairs deleted and reinserted in the tracker
 * table on the sys database route.
 */
package kd.bd.mpdm.common.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * BOTP 单据关联关系工具类
 */
public class BotpRowLinkUtils {

    /**
     * 批量建立（修复）目标单分录与源单分录的关联关系：目标单分录的关联子分录（分录标识_lk）记下源单分录表、源单ID和源单分录ID，
     * 原有的指向同一源单分录表的关联被替换；单据头的关联写入 BOTP 追踪表 t_botp_billtracker。
     *
     * @param tEntity 目标单标识
     * @param tEntryKey 目标单分录标识
     * @param sEntity 源单标识
     * @param sEntryKey 源单分录标识
     * @param links 关联：sbillid 源单ID，sbillentryid 源单分录ID，tbillid 目标单ID，tbillentryid 目标单分录ID
     */
    public static void batchFixRowLinkDB(String tEntity, String tEntryKey, String sEntity, String sEntryKey,
                                         List<Map<String, Object>> links) {
        // Null or empty input returns before any metadata or database access.
        if (links == null || links.isEmpty()) {
            return;
        }
        // The source entry table id both tags each new link row and picks which existing link rows
        // are removed.
        long sTableId = ConvertMetaServiceHelper.loadTableDefine(sEntity, sEntryKey).getTableId();
        // Links are grouped by target bill id in first-seen order so each bill is loaded once; a
        // missing or non-numeric tbillid falls under key 0.
        Map<Long, List<Map<String, Object>>> billLinks = new LinkedHashMap<>(16);
        for (Map<String, Object> link : links) {
            billLinks.computeIfAbsent(toLong(link.get("tbillid")), k -> new ArrayList<>(10)).add(link);
        }
        String lk = tEntryKey + "_lk";
        // List equality is by content, so repeated pairs collapse: three entry links from target
        // bill 5 to source bill 9 give one tracker pair [5, 9].
        Set<List<Long>> headLinks = new LinkedHashSet<>(16);
        DynamicObject[] tBills = BusinessDataServiceHelper.load(billLinks.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(tEntity));
        for (DynamicObject tBill : tBills) {
            Map<Long, DynamicObject> entryMap = new HashMap<>(16);
            Set<Long> clearedEntryIds = new HashSet<>(16);
            for (DynamicObject entry : tBill.getDynamicObjectCollection(tEntryKey)) {
                entryMap.put(entry.getLong("id"), entry);
            }
            for (Map<String, Object> link : billLinks.get(tBill.getLong("id"))) {
                DynamicObject entry = entryMap.get(toLong(link.get("tbillentryid")));
                // A link naming an entry the loaded bill does not have is skipped and adds no
                // header pair.
                if (entry == null) {
                    continue;
                }
                DynamicObjectCollection linkRows = entry.getDynamicObjectCollection(lk);
                // Set.add is true only the first time an entry is met, so old rows for this source
                // table are removed once per entry and later links accumulate: two links to entry
                // 7 leave it with exactly two link rows.
                if (clearedEntryIds.add(entry.getLong("id"))) {
                    linkRows.removeIf(row -> row.getLong(lk + "_stableid") == sTableId);
                }
                DynamicObject linkRow = linkRows.addNew();
                linkRow.set(lk + "_stableid", sTableId);
                linkRow.set(lk + "_sbillid", toLong(link.get("sbillid")));
                linkRow.set(lk + "_sid", toLong(link.get("sbillentryid")));
                List<Long> headLink = new ArrayList<>(2);
                headLink.add(tBill.getLong("id"));
                headLink.add(toLong(link.get("sbillid")));
                headLinks.add(headLink);
            }
        }
        SaveServiceHelper.save(tBills);
        // 单据头的 botp 追踪关系
        long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tEntity).getTableId();
        long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(sEntity).getTableId();
        List<Object[]> params = new ArrayList<>(headLinks.size());
        for (List<Long> headLink : headLinks) {
            params.add(new Object[] {tMainTableId, sMainTableId, headLink.get(0), headLink.get(1)});
        }
        DBRoute sysRoute = DBRoute.of("sys");
        // Deleting each pair before inserting it keeps the tracker from holding the same header
        // pair twice after repeated runs.
        DB.executeBatch(sysRoute, "delete from t_botp_billtracker where fttableid = ? and fstableid = ? and ftbillid = ? and fsbillid = ?", params);
        DB.executeBatch(sysRoute, "insert into t_botp_billtracker (fttableid, fstableid, ftbillid, fsbillid) values (?, ?, ?, ?)", params);
    }

    /**
     * Null gives 0, and NumberUtils.toLong also gives 0 for text that is not a whole number, so
     * such ids become 0 instead of throwing.
     */
    private static long toLong(Object value) {
        return value == null ? 0L : NumberUtils.toLong(value.toString());
    }
}
