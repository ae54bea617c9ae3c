/*
 * Tests ReplacePlanBusiness against the in-memory store. setUp resets MemoryStore and the recorded
 * dispatch calls, then saves the BOM replace configuration, two materials and a plan. The plan's
 * main rows are gear at 1/1, marked as replacing, and shaft at 2/1. Each test builds BOMs with
 * gear and shaft rows of chosen quantities. It then reads the recorded IUpdateBomReplacePlan calls
 * and the saved replace-plan log to check which BOM rows are matched, locked out or filtered.
 */
package kd.bd.mpdm.business.bom;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ReplacePlanBusinessTest {

    /**
     * Every BOM here is created under this org, and every business call passes it.
     */
    private static final Long ORG = 100L;

    private final ReplacePlanBusiness business = new ReplacePlanBusiness();
    private DynamicObject gear;
    private DynamicObject shaft;
    private DynamicObject plan;

    @Before
    public void setUp() {
        MemoryStore.clear();
        // CALLS is static state holding every dispatched call, so it is cleared with the store or
        // bomUpdates would see earlier tests' calls.
        DispatchServiceHelper.CALLS.clear();
        // Each test starts from a saved configuration with an empty filter value; the last test
        // saves it again with a number filter.
        config("");
        gear = save("bd_material");
        shaft = save("bd_material");
        // 替代方案：齿轮（替代主料）1/1 与 轴 2/1 一起被替代
        plan = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan");
        mainMaterial(gear, true, "1");
        mainMaterial(shaft, false, "2");
        plan.getDynamicObjectCollection("repmaterentry").addNew().set("material", gear);
        save(plan);
        // the log bill's metadata: its entry's replace plan is a reference to the replace plan
        EntityMetadataCache.getDataEntityType("mpdm_replaceplan_log").entryType("entryentity")
            .learn("replaceplan", plan);
    }

    /**
     * Saves the configuration under the preset id ReplacePlanConsts.BOMREPCONFIGID with numrate on
     * and the given filter condition.
     */
    private static void config(String bomFilter) {
        save("mpdm_bomrepconfig", "id", ReplacePlanConsts.BOMREPCONFIGID, "numrate", true,
            "filterrulevalue_tag", bomFilter);
    }

    /**
     * Adds a plan main row pointing at a freshly saved production-info record of the material with
     * ratio mole/1; the plan itself is saved later in setUp.
     */
    private void mainMaterial(DynamicObject material, boolean isReplace, String mole) {
        DynamicObject mft = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
        mft.set("masterid", material);
        DynamicObject row = plan.getDynamicObjectCollection("mainmaterentry").addNew();
        row.set("material", save(mft));
        row.set("isreplace", isReplace);
        row.set("mole", new BigDecimal(mole));
        row.set("deno", BigDecimal.ONE);
    }

    /** A BOM of the org with a gear row and a shaft row of the given quantities. */
    private DynamicObject bom(String number, String gearQty, String shaftQty) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("number", number);
        bom.set("createorg", ORG);
        bom.set("enable", "1");
        bomRow(bom, gear, gearQty);
        bomRow(bom, shaft, shaftQty);
        return save(bom);
    }

    private static void bomRow(DynamicObject bom, DynamicObject material, String qty) {
        DynamicObject row = bom.getDynamicObjectCollection("entry").addNew();
        row.set("entrymaterialid", material);
        row.set("entryqtynumerator", new BigDecimal(qty));
        row.set("entryqtydenominator", BigDecimal.ONE);
        // 86,400,000 ms is one day, so each row's invalid date lies a day after the test runs.
        row.set("entryinvaliddate", new Date(System.currentTimeMillis() + 86_400_000L));
        row.set("entryisjumplevel", false);
    }

    private static Set<Long> rowIds(DynamicObject bom) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            ids.add((Long) row.getPkValue());
        }
        return ids;
    }

    private static DynamicObject onlyLog() {
        List<DynamicObject> logs = MemoryStore.loadAll("mpdm_replaceplan_log");
        assertEquals(1, logs.size());
        return logs.get(0);
    }

    /**
     * Keeps only calls whose element 2 is the IUpdateBomReplacePlan service name and returns their
     * element 4, the argument array passed to it.
     */
    private static List<Object[]> bomUpdates() {
        List<Object[]> calls = new ArrayList<>();
        for (Object[] call : DispatchServiceHelper.CALLS) {
            if ("IUpdateBomReplacePlan".equals(call[2])) {
                calls.add((Object[]) call[4]);
            }
        }
        return calls;
    }

    @Test
    public void planIsAppliedToBomsWhoseMainMaterialsAllMatchInProportionAndLogged() {
        DynamicObject matching = bom("BOM-1", "2", "4");
        bom("BOM-2", "1", "1");

        // BOM-1 keeps the plan's 1:2 gear-to-shaft ratio (2 and 4) and BOM-2 does not (1 and 1),
        // so an empty message is expected and only BOM-1 is sent.
        assertEquals("", business.autoReplaceBomData(ORG, (Long) plan.getPkValue(), null, true));

        List<Object[]> updates = bomUpdates();
        assertEquals(1, updates.size());
        Object[] args = updates.get(0);
        // Arguments are checked by position: BOM id, all its row ids, replace group, plan id, and
        // mode A when the last call argument is true.
        assertEquals(matching.getPkValue(), args[0]);
        assertEquals(rowIds(matching), args[1]);
        assertEquals(plan.getPkValue(), args[3]);
        assertEquals("A", args[4]);

        DynamicObject log = onlyLog();
        assertEquals("C", log.getString("runstatus"));
        // compareTo ignores scale, so 100 and 100.00 both pass as full progress.
        assertEquals(0, new BigDecimal("100").compareTo(log.getBigDecimal("calculatepro")));
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            assertEquals("C", row.getString("entryexecstatus"));
            // Both log rows must carry the replace group that the update call received.
            assertEquals(args[2], row.getString("replacegroup"));
            assertEquals("BOM-1", row.getString("bomnumber"));
        }
    }

    @Test
    public void aBomLockedByAnotherOperationIsNotUpdatedAndTheLogFails() {
        DynamicObject bom = bom("BOM-1", "2", "4");
        Map<String, Object> lock = new HashMap<>();
        lock.put("dataObjId", String.valueOf(bom.getPkValue()));
        lock.put("groupId", "default");
        lock.put("entityKey", "pdm_mftbom");
        lock.put("operationKey", "modify");
        // The lock is taken through a separate mutex object, acting as another operation that
        // holds BOM-1 for modify.
        try (DataMutex mutex = DataMutex.create()) {
            mutex.batchrequire(Collections.singletonList(lock));
        }

        String msg = business.autoReplaceBomData(ORG, (Long) plan.getPkValue(), null, true);

        assertTrue(msg, msg.contains("BOM-1"));
        assertTrue(bomUpdates().isEmpty());
        DynamicObject log = onlyLog();
        assertEquals("D", log.getString("runstatus"));
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            assertEquals("D", row.getString("entryexecstatus"));
        }
        // the other operation's lock is left to it
        try (DataMutex mutex = DataMutex.create()) {
            // batchRelease reports true for the BOM id, showing the lock was still held after
            // autoReplaceBomData.
            assertTrue(mutex.batchRelease(Collections.singletonList(lock)).get(String.valueOf(bom.getPkValue())));
        }
    }

    @Test
    public void updateModeTakesRowsAlreadyOnThePlanByTheirReplaceGroup() {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("number", "BOM-3");
        bom.set("createorg", ORG);
        bom.set("enable", "1");
        bomRow(bom, gear, "1");
        bomRow(bom, shaft, "1");
        for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
            row.set("entryreplaceplan", plan);
            row.set("entryreplacegroup", "G1");
        }
        // Only the first row keeps the plan reference, while both rows keep group G1.
        bom.getDynamicObjectCollection("entry").get(1).set("entryreplaceplan", null);
        save(bom);

        business.autoReplaceBomData(ORG, (Long) plan.getPkValue(), null, false);

        Object[] args = bomUpdates().get(0);
        // Only the row still referencing the plan is sent, with its existing group G1 and mode D,
        // though its quantities 1 and 1 do not keep the 1:2 ratio.
        assertEquals(Collections.singleton(bom.getDynamicObjectCollection("entry").get(0).getPkValue()), args[1]);
        assertEquals("G1", args[2]);
        assertEquals("D", args[4]);
    }

    @Test
    public void selectedRowsMatchOnlyWhenAllOfThemFitThePlan() {
        DynamicObject fitting = bom("BOM-1", "2", "4");
        DynamicObject offRate = bom("BOM-2", "1", "1");

        assertTrue(business.checkBomEntryIdMatch((Long) plan.getPkValue(), rowIds(fitting)));
        // Gear 1 and shaft 1 break the plan's 1:2 ratio, so the check fails for that selection.
        assertFalse(business.checkBomEntryIdMatch((Long) plan.getPkValue(), rowIds(offRate)));
    }

    @Test
    public void theConfiguredBomConditionNarrowsTheBoms() {
        // Both BOMs keep the 1:2 ratio (2:4 and 3:6), so only the configured number condition
        // leaves BOM-2 alone in the result.
        config("{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":\"BOM-2\"}]}");
        bom("BOM-1", "2", "4");
        DynamicObject second = bom("BOM-2", "3", "6");

        Map<String, Set<Long>> matched = business.getEffectBomEntryIdSet(ORG, (Long) plan.getPkValue(), true);

        assertEquals(1, matched.size());
        assertEquals(rowIds(second), matched.values().iterator().next());
    }
}
