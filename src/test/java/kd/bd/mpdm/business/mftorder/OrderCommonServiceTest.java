/*
 * Tests OrderCommonService on two jobs: closing or voiding orders by entry id, and changing the
 * plan times of order rows. Operations go through OperationServiceHelper, which records each call
 * in CALLS and fails any key and id put in FAILING. Two entry tables are also read and written by
 * SQL. Each result maps an entry id to a map holding "success" as the string "true" or "false",
 * plus a "message" on failure.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OrderCommonServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        // CALLS and FAILING are static, so both are emptied before each test, and the two tables
        // are emptied by SQL as well.
        OperationServiceHelper.CALLS.clear();
        OperationServiceHelper.FAILING.clear();
        DB.execute(DBRoute.of("scm"), "delete from t_pom_mftorderentry");
        DB.execute(DBRoute.of("scm"), "delete from t_pom_mftorderentry_e");
    }

    @After
    public void tearDown() {
        // FAILING is cleared after each test as well, so a failure set by one test does not reach
        // the next.
        OperationServiceHelper.FAILING.clear();
    }

    /**
     * Saves an order with the given status and the given number of main-product rows; its bill
     * number is MO- plus the status.
     */
    private static DynamicObject order(String billstatus, int entries) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-" + billstatus);
        order.set("billstatus", billstatus);
        for (int i = 0; i < entries; i++) {
            order.getDynamicObjectCollection("treeentryentity").addNew().set("producttype", "C");
        }
        return save(order);
    }

    private static long entryId(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("treeentryentity").get(row).getLong("id");
    }

    /**
     * Lists the ids passed to every recorded call whose operation key, element 0, equals key;
     * element 2 holds the ids as an Object array.
     */
    private static List<Object> operated(String key) {
        return OperationServiceHelper.CALLS.stream().filter(c -> key.equals(c[0]))
            .flatMap(c -> java.util.Arrays.stream((Object[]) c[2])).collect(Collectors.toList());
    }

    @Test
    public void closesAuditedOrdersAndVoidsSavedOnes() {
        DynamicObject audited = order("C", 1);
        DynamicObject saved = order("A", 1);
        Set<Long> entryIds = new HashSet<>();
        entryIds.add(entryId(audited, 0));
        entryIds.add(entryId(saved, 0));

        // The audited order is closed with "shut" and the saved one voided with "invalid", one
        // call each.
        Map<Long, Map<String, Object>> result = new OrderCommonService().closeOrInvalidOrderByOrderEntryId(entryIds, "pom_mftorder");

        assertEquals(Collections.singletonList(audited.getPkValue()), operated("shut"));
        assertEquals(Collections.singletonList(saved.getPkValue()), operated("invalid"));
        assertEquals("true", result.get(entryId(audited, 0)).get("success"));
        assertEquals("true", result.get(entryId(saved, 0)).get("success"));
    }

    @Test
    public void partOfASavedOrderDeletesOnlyThoseEntryRows() {
        DynamicObject saved = order("A", 2);
        long asked = entryId(saved, 0);
        long kept = entryId(saved, 1);
        // Three rows go into each table: the two order rows with an empty second column, and row
        // 99 whose second column holds the asked row.
        DB.execute(DBRoute.of("scm"), "insert into t_pom_mftorderentry values (?, null), (?, null), (?, ?)",
            new Object[] {asked, kept, 99L, asked});
        DB.execute(DBRoute.of("scm"), "insert into t_pom_mftorderentry_e values (?), (?), (?)", new Object[] {asked, kept, 99L});
        // A stock bill in status B is linked to the asked row, and the test expects it to be
        // unsubmitted.
        DynamicObject stock = save("pom_mftstock", "billstatus", "B",
            "orderentryid", saved.getDynamicObjectCollection("treeentryentity").get(0));

        Map<Long, Map<String, Object>> result = new OrderCommonService()
            .closeOrInvalidOrderByOrderEntryId(new HashSet<>(Collections.singleton(asked)), "pom_mftorder");

        // Only one of the two rows was asked for, so the order is not voided; instead its stock is
        // unsubmitted, the asked row is dropped and the order is saved.
        assertTrue(operated("invalid").isEmpty());
        assertEquals(Collections.singletonList(stock.getPkValue()), operated("unsubmit"));
        assertEquals(Collections.singletonList(saved.getPkValue()), operated("save"));
        // Row 99 is removed along with the asked row it points at, leaving only the other order
        // row in both tables.
        assertEquals(Collections.singleton(kept), ids("select fentryid from t_pom_mftorderentry"));
        assertEquals(Collections.singleton(kept), ids("select fentryid from t_pom_mftorderentry_e"));
        assertEquals("true", result.get(asked).get("success"));
    }

    private static Set<Long> ids(String sql) {
        Set<Long> ids = new HashSet<>();
        // try-with-resources closes the DataSet once it is read.
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("scm"), sql)) {
            for (Row row : ds) {
                ids.add(row.getLong("fentryid"));
            }
        }
        return ids;
    }

    @Test
    public void newPlanBeginTimeMovesEndTimeByLeadTimesAndLogsStartedEntries() {
        DynamicObject org = save("bos_org");
        DynamicObject material = save("bd_material");
        DynamicObject mftMaterial = save("bd_materialmftinfo", "masterid", material);
        // Lead time type A with a fixed lead time of 3 and pre- and post-processing of 1 day each.
        save("mpdm_materialplan", "createorg", org, "masterid", material, "leadtimetype", "A",
            "fixedleadtime", 3, "preprocessingtime", 1, "postprocessingtime", 1);
        Date oldBegin = DateUtils.addDay(new Date(), -10);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        order.set("billstatus", "C");
        order.set("org", org);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("producttype", "C");
        entry.set("material", mftMaterial);
        entry.set("qty", BigDecimal.TEN);
        // Task status B marks the row as started, and the test expects a change log for it.
        entry.set("taskstatus", "B");
        entry.set("expendbomtime", oldBegin);
        entry.set("planbegintime", oldBegin);
        save(order);
        long entryId = entryId(order, 0);
        DynamicObject stock = save("pom_mftstock", "billstatus", "C",
            "orderentryid", order.getDynamicObjectCollection("treeentryentity").get(0));
        Calendar begin = Calendar.getInstance();
        // The Calendar keeps the current milliseconds, which is harmless because the asserts
        // compare against the same begin.getTime().
        begin.set(2026, Calendar.MARCH, 2, 8, 0, 0);
        Map<Long, Map<String, Object>> changes = new HashMap<>();
        changes.put(entryId, Collections.singletonMap("planbegintime", begin.getTime()));

        Map<Long, Map<String, Object>> result = new OrderCommonService().xOrderByOrderEntryIdNew(changes, "pom_mftorder");

        assertEquals("true", result.get(entryId).get("success"));
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(begin.getTime(), changed.getDate("planbegintime"));
        assertEquals(begin.getTime(), changed.getDate("expendbomtime"));
        // The end time is the begin plus 3 + 1 + 1 = 5 days.
        assertEquals(DateUtils.addDay(begin.getTime(), 5), changed.getDate("planendtime"));
        // the audited stock is unaudited for the change and audited again
        assertEquals(Collections.singletonList(stock.getPkValue()), operated("unaudit"));
        assertEquals(Collections.singletonList(stock.getPkValue()), operated("audit"));
        // Only this row's logs are loaded, filtered by source entry id.
        DynamicObject[] logs = BusinessDataServiceHelper.load("pom_xmftorderlog", "srcbillentryid,beginbookdate",
            new QFilter("srcbillentryid", "=", entryId).toArray());
        assertEquals(1, logs.length);
        // The log's begin book date is today with the time cut off, not the new plan begin, and
        // its change type is B.
        assertEquals(DateUtils.getShortDate(new Date()), logs[0].getDate("beginbookdate"));
        assertEquals("B", logs[0].getString("changetype"));
    }

    /** An audited, started order of one entry planned to begin on the given day, with an audited stock. */
    private static DynamicObject startedOrderWithAuditedStock(String billno, Date planBegin) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", billno);
        order.set("billstatus", "C");
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("producttype", "C");
        entry.set("qty", BigDecimal.TEN);
        entry.set("taskstatus", "B");
        entry.set("expendbomtime", planBegin);
        entry.set("planbegintime", planBegin);
        save(order);
        // The audited stock is linked to the order's only row.
        save("pom_mftstock", "billstatus", "C", "orderentryid", order.getDynamicObjectCollection("treeentryentity").get(0));
        return order;
    }

    /**
     * Returns the id of the first stock linked to the entry.
     */
    private static Object stockOf(long entryId) {
        return BusinessDataServiceHelper.load("pom_mftstock", "id,orderentryid,billstatus",
            new QFilter("orderentryid", "=", entryId).toArray())[0].getPkValue();
    }

    @Test
    public void anOrderFailingToSaveKeepsTheOthersChangeLogsAndStockResubmission() {
        Date oldBegin = DateUtils.addDay(new Date(), -10);
        DynamicObject saved = startedOrderWithAuditedStock("MO-OK", oldBegin);
        DynamicObject refused = startedOrderWithAuditedStock("MO-REFUSED", oldBegin);
        long savedEntry = entryId(saved, 0);
        long refusedEntry = entryId(refused, 0);
        Object savedStock = stockOf(savedEntry);
        // Only the refused order's save fails, with this message.
        OperationServiceHelper.FAILING.put("save", Collections.singletonMap(refused.getPkValue(), "MO-REFUSED is locked"));
        Calendar begin = Calendar.getInstance();
        begin.set(2026, Calendar.MARCH, 2, 8, 0, 0);
        Map<Long, Map<String, Object>> changes = new HashMap<>();
        changes.put(savedEntry, Collections.singletonMap("planbegintime", begin.getTime()));
        // Both rows get the same new plan begin.
        changes.put(refusedEntry, Collections.singletonMap("planbegintime", begin.getTime()));

        Map<Long, Map<String, Object>> result = new OrderCommonService().xOrderByOrderEntryIdNew(changes, "pom_mftorder");

        assertEquals("true", result.get(savedEntry).get("success"));
        // Each row has its own result, so one order's failure does not mark the other.
        assertEquals("false", result.get(refusedEntry).get("success"));
        assertEquals("MO-REFUSED is locked", result.get(refusedEntry).get("message"));
        // the caller's changes are left as they were given
        assertEquals(new HashSet<>(java.util.Arrays.asList(savedEntry, refusedEntry)), changes.keySet());
        // the order that saved keeps its change log and its stock is submitted and audited again; the refused one gets neither
        assertEquals(1, BusinessDataServiceHelper.load("pom_xmftorderlog", "srcbillentryid",
            new QFilter("srcbillentryid", "=", savedEntry).toArray()).length);
        // The refused order gets no change log.
        assertEquals(0, BusinessDataServiceHelper.load("pom_xmftorderlog", "srcbillentryid",
            new QFilter("srcbillentryid", "=", refusedEntry).toArray()).length);
        // The refused order's stock appears in neither the submit calls nor the audit calls.
        assertEquals(Collections.singletonList(savedStock), operated("submit"));
        assertEquals(Collections.singletonList(savedStock), operated("audit"));
        // The saved order's stock ends up audited again.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(savedStock, "pom_mftstock").getString("billstatus"));
    }
}
