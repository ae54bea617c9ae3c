/*
 * Tests ProductCalendarSyncPlanCalendarHelper. It copies production calendars (mpdm_calendar) into
 * plan calendars (mrp_plancalendar) for organisations whose application parameter enables syncing.
 * A later sync updates the same plan calendar, and the copy is made the default in
 * t_mrp_plancalendar. handleSyncPlanCalendar takes a set of calendar ids and returns a list of
 * error messages. The default flag is read straight from the table through the mrp route.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class ProductCalendarSyncPlanCalendarHelperTest {
    private static final DBRoute MRP = DBRoute.of("mrp");
    private DynamicObject syncOrg;

    @Before
    public void setUp() {
        // Store, tracker links, parameters and the plan calendar table are all reset, so no plan
        // calendar or default row survives from another test.
        MemoryStore.clear();
        BFTrackerServiceHelper.LINKS.clear();
        SystemParamServiceHelper.APP_PARAMS.clear();
        DB.execute(MRP, "delete from t_mrp_plancalendar");
        syncOrg = org(100L);
        // Turns issyncplancalendar on for the sync org only. The last test shows that org 200,
        // which has no entry here, is not synced.
        SystemParamServiceHelper.APP_PARAMS.put("064+L=UVGI9P/100",
            Collections.singletonMap("issyncplancalendar", Boolean.TRUE));
    }

    private static DynamicObject org(long id) {
        return save("bos_org", "id", id);
    }

    /**
     * Builds and saves a calendar created by the given org, numbered "CAL-" plus the name, with
     * one work date. The plan copy is expected to take this number.
     */
    private static DynamicObject calendar(DynamicObject org, String name) {
        DynamicObject calendar = BusinessDataServiceHelper.newDynamicObject("mpdm_calendar");
        calendar.set("createorg", org);
        calendar.set("number", "CAL-" + name);
        calendar.set("name", name);
        calendar.set("isfault", true);
        calendar.set("issunrest", true);
        calendar.getDynamicObjectCollection("dateentry").addNew().set("workdate", new Date());
        save(calendar);
        return calendar;
    }

    /**
     * Syncs one calendar id in a mutable set and returns the helper's error list, which is empty
     * on success.
     */
    private static List<String> sync(DynamicObject calendar) {
        return ProductCalendarSyncPlanCalendarHelper.handleSyncPlanCalendar(
            new HashSet<>(Collections.singleton((Long) calendar.getPkValue())));
    }

    private static List<DynamicObject> planCalendars() {
        return MemoryStore.loadAll("mrp_plancalendar");
    }

    private static String defaultFlag(Object planCalendarId) {
        // Expects exactly one matching row; if none exists, ds.next() has nothing to read.
        try (DataSet ds = DB.queryDataSet("test", MRP, "select fisdefalt from t_mrp_plancalendar where fid = ?",
            new Object[] {planCalendarId})) {
            return ds.next().getString("fisdefalt");
        }
    }

    @Test
    public void calendarIsPushedThenKeptInStepAndMadeDefault() {
        DynamicObject calendar = calendar(syncOrg, "Main");
        assertTrue(sync(calendar).isEmpty());
        // The first sync creates one plan calendar, copying the number and the single date entry.
        assertEquals(1, planCalendars().size());
        DynamicObject plan = planCalendars().get(0);
        assertEquals("CAL-Main", plan.getString("number"));
        assertEquals(1, plan.getDynamicObjectCollection("dateentry").size());
        // Adds a non-default row for the new plan and a default row for id 1, so the next sync
        // must move the default flag.
        DB.execute(MRP, "insert into t_mrp_plancalendar (fid, fisdefalt) values (?, '0'), (1, '1')",
            new Object[] {plan.getPkValue()});

        calendar.set("name", "Renamed");
        calendar.getDynamicObjectCollection("dateentry").addNew().set("workdate", new Date());
        save(calendar);
        assertTrue(sync(calendar).isEmpty());
        // Still one plan calendar after the rename and the added date, so the resync updated the
        // copy rather than adding a second one.
        assertEquals(1, planCalendars().size());
        plan = planCalendars().get(0);
        assertEquals("Renamed", plan.getString("name"));
        assertEquals("C", plan.getString("status"));
        assertEquals(2, plan.getDynamicObjectCollection("dateentry").size());
        assertEquals(calendar.getPkValue(), plan.getDynamicObject("mpdmcalendar").getPkValue());
        // The default flag moved: the synced plan now has "1" and the other row has "0".
        assertEquals("1", defaultFlag(plan.getPkValue()));
        assertEquals("0", defaultFlag(1L));
    }

    @Test
    public void planCalendarWithoutReferenceToADeletedCalendarIsSkippedAndTheOthersUpdated() {
        DynamicObject deleted = calendar(syncOrg, "Deleted");
        DynamicObject kept = calendar(syncOrg, "Kept");
        assertTrue(sync(deleted).isEmpty());
        assertTrue(sync(kept).isEmpty());
        assertEquals(2, planCalendars().size());
        DynamicObject orphan = planCalendar("CAL-Deleted");
        // Removing the back-reference and then deleting the source calendar leaves a plan calendar
        // that no longer points to any calendar.
        orphan.set("mpdmcalendar", null);
        save(orphan);
        assertTrue(MemoryStore.delete("mpdm_calendar", deleted.getPkValue()));
        kept.set("name", "Renamed");
        save(kept);

        List<String> errors = ProductCalendarSyncPlanCalendarHelper.handleSyncPlanCalendar(
            new HashSet<>(Arrays.asList((Long) deleted.getPkValue(), (Long) kept.getPkValue())));

        // The orphan must neither stop the batch nor cause an error. The kept calendar's change
        // still reaches its plan, and the orphan keeps its old name.
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals("Renamed", planCalendar("CAL-Kept").getString("name"));
        assertEquals("Deleted", planCalendar("CAL-Deleted").getString("name"));
    }

    private static DynamicObject planCalendar(String number) {
        for (DynamicObject plan : planCalendars()) {
            if (number.equals(plan.getString("number"))) {
                return plan;
            }
        }
        // Fails the test clearly when no plan calendar has that number.
        throw new AssertionError("no plan calendar " + number);
    }

    @Test
    public void onlyOrgsWithTheParameterSyncAndDefaultIsSetLater() throws InterruptedException {
        // Org 200 has no sync parameter, so syncing its calendar creates nothing.
        sync(calendar(org(200L), "Other"));
        assertTrue(planCalendars().isEmpty());

        DynamicObject calendar = calendar(syncOrg, "Main");
        sync(calendar);
        Object planId = planCalendars().get(0).getPkValue();
        DB.execute(MRP, "insert into t_mrp_plancalendar (fid, fisdefalt) values (?, '0')", new Object[] {planId});
        // Org 200 is passed first; only the org-100 call is expected to make the plan the default.
        ProductCalendarSyncPlanCalendarHelper.syncDefaultPlanCalendar(200L, (Long) calendar.getPkValue());
        ProductCalendarSyncPlanCalendarHelper.syncDefaultPlanCalendar(100L, (Long) calendar.getPkValue());
        // The default flag may be set after the call returns, so the test polls up to 40 times at
        // 50 ms intervals, about two seconds, before asserting.
        for (int i = 0; i < 40 && !"1".equals(defaultFlag(planId)); i++) {
            Thread.sleep(50);
        }
        assertEquals("1", defaultFlag(planId));
    }
}
