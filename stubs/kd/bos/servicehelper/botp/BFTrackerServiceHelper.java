// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// Answers from the source-to-target links recorded in LINKS (a push records them; a test may add some);
// entry-level links (loadLinkDownNodes) from the link rows ("<entry>_lk": _stableid, _sbillid, _sid)
// that stored target bills carry on their entry rows.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.orm.MemoryStore;

public class BFTrackerServiceHelper {
    /** source entity, source bill id, target entity, target bill id: one entry a link */
    public static final List<Object[]> LINKS = Collections.synchronizedList(new ArrayList<>());

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        List<Long> ids = Arrays.asList(billIds);
        synchronized (LINKS) {
            for (Object[] link : LINKS) {
                // Links come only from LINKS, which a push fills at once, so a pushed target that
                // was never saved still counts here and in isPush; the platform's tracker reads
                // link records written when targets are saved.
                if (entityNumber.equals(link[0]) && ids.contains(link[1])) {
                    targets.computeIfAbsent((String) link[2], k -> new HashSet<>()).add((Long) link[3]);
                }
            }
        }
        return targets;
    }

    public static List<BFRowLinkDownNode> loadLinkDownNodes(String entityNumber, String entryKey, Long[] billIds,
        Long[] entryIds, OperateOption option) {
        long sTableId = ConvertMetaServiceHelper.loadTableDefine(entityNumber, entryKey).getTableId();
        Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(entityNumber).getTableId();
        List<Long> bills = Arrays.asList(billIds);
        List<Long> entries = Arrays.asList(entryIds);
        Map<Long, BFRowLinkDownNode> nodes = new LinkedHashMap<>();
        for (String tEntity : MemoryStore.entityNames()) {
            Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(tEntity).getTableId();
            for (DynamicObject bill : MemoryStore.loadAll(tEntity)) {
                for (String name : bill.valueNames()) {
                    if (!(bill.get(name) instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    String lk = name + "_lk";
                    for (DynamicObject row : bill.getDynamicObjectCollection(name)) {
                        if (!row.containsProperty(lk)) {
                            continue;
                        }
                        for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                            Long sBillId = link.getLong(lk + "_sbillid");
                            Long sEntryId = link.getLong(lk + "_sid");
                            if (link.getLong(lk + "_stableid") == sTableId && bills.contains(sBillId)
                                && entries.contains(sEntryId)) {
                                BFRowLinkDownNode node = nodes.computeIfAbsent(sEntryId,
                                    k -> new BFRowLinkDownNode(new BFRowId(sMainTableId, sBillId, sEntryId)));
                                BFRowId tRowId = new BFRowId(tMainTableId, MemoryStore.toId(bill.getPkValue()),
                                    MemoryStore.toId(row.getPkValue()));
                                // Each target node is added with no nodes below it, so the result
                                // reaches only one level down, where the platform's tracker goes
                                // on through the targets' own targets.
                                node.getTNodes().put(tRowId, new BFRowLinkDownNode(tRowId));
                            }
                        }
                    }
                }
            }
        }
        return new ArrayList<>(nodes.values());
    }

    /** The target bills linked below the source bills (bill-level rows: the entry id is the bill id). */
    public static List<BFRow> loadTargetRowIds(String entityNumber, Long[] billIds, OperateOption option) {
        Long sMainTableId = ConvertMetaServiceHelper.loadMainTableDefine(entityNumber).getTableId();
        List<Long> ids = Arrays.asList(billIds);
        List<BFRow> rows = new ArrayList<>();
        synchronized (LINKS) {
            for (Object[] link : LINKS) {
                if (entityNumber.equals(link[0]) && ids.contains(link[1])) {
                    Long tMainTableId = ConvertMetaServiceHelper.loadMainTableDefine((String) link[2]).getTableId();
                    rows.add(new BFRow(new BFRowId(tMainTableId, (Long) link[3], (Long) link[3]),
                        new BFRowId(sMainTableId, (Long) link[1], (Long) link[1])));
                }
            }
        }
        return rows;
    }

    /** Whether the bill has been pushed to any target. */
    public static boolean isPush(String entityNumber, long billId) {
        return !findTargetBills(entityNumber, new Long[] {billId}).isEmpty();
    }
}
