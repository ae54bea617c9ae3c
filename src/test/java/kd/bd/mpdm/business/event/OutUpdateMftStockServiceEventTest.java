/*
 * Tests the handler that writes feed bills back to a production stock bill. setUp builds one order
 * entry with baseqty 10 and one stock bill "ST-1" whose single stockentry has demandqty 10 and
 * points at that order entry and its transaction type. Each feed bill has one billentry of baseqty
 * 5 linked to the order, the order entry and the stock bill. fire sends an operation
 * ("updateStock" or "deleteStock") together with the bill id, and the tests then reload the stock
 * bill, the feed bill, the change logs and the tracker row count. MemoryStore, the triggered-event
 * list and the tracker table are each cleared first.
 */
package kd.bd.mpdm.business.event;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;

public class OutUpdateMftStockServiceEventTest {
    private static final String FEED = "im_mdc_mftfeedorder";

    /**
     * Rebuilt by every setUp; feedBill and the assertions read the ids of these saved objects.
     */
    private DynamicObject stock;
    private DynamicObject orderEntry;

    @Before
    public void setUp() {
        MemoryStore.clear();
        EventServiceHelper.TRIGGERED.clear();
        // The tracker table sits behind a database route rather than in MemoryStore, so it needs
        // its own delete for trackerRows to start at 0.
        DB.execute(DBRoute.of("sys"), "delete from t_botp_billtracker");
        DynamicObject org = save("bos_org");
        // With isoffrequpdatestock true, added rows may be written back; the second test sets it
        // to false and expects no new row.
        DynamicObject type = save("mpdm_transactproduct", "isoffrequpdatestock", true, "isprocedure", false);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("transactiontype", type);
        orderEntry = order.getDynamicObjectCollection("treeentryentity").addNew();
        orderEntry.set("baseqty", new BigDecimal("10"));
        orderEntry.set("planbegintime", new Date());
        save(order);
        stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        stock.set("billno", "ST-1");
        stock.set("org", org);
        stock.set("orderentryid", orderEntry);
        stock.set("transactiontypeid", type);
        // The stock bill starts with exactly one entry, so a write-back shows as size 2 and an
        // undo shows as size 1.
        stock.getDynamicObjectCollection("stockentry").addNew().set("demandqty", new BigDecimal("10"));
        save(stock);
    }

    private DynamicObject feedBill(String billno, boolean isadd) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(FEED);
        bill.set("billno", billno);
        bill.set("org", stock.get("org"));
        bill.set("bizorg", stock.get("org"));
        DynamicObject unit = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        unit.set("precision", 2);
        DynamicObject entry = bill.getDynamicObjectCollection("billentry").addNew();
        // Only the entry is kept in a field, so the order's pk is taken from its parent.
        entry.set("manubillid", ((DynamicObject) orderEntry.getParent()).getPkValue());
        entry.set("manuentryid", orderEntry.getPkValue());
        entry.set("mainbillid", stock.getPkValue());
        entry.set("mainbillnumber", "ST-1");
        // isadd decides whether updateStock appends a stock row; passing false shows that no row
        // appears.
        entry.set("isadd", isadd);
        // Starts at "A"; a write-back is expected to change it to "B", and deleteStock to restore
        // "A".
        entry.set("updatestockresult", "A");
        entry.set("baseqty", new BigDecimal("5"));
        // The unit is saved before it is set, so the entry refers to a stored object.
        entry.set("baseunit", save(unit));
        return save(bill);
    }

    private static void fire(String operation, DynamicObject bill) {
        KDBizEvent event = new KDBizEvent();
        // Yields, for example,
        // {"operation":"updateStock","outBillEntityType":"im_mdc_mftfeedorder","outBillIds":[id]},
        // with the id left unquoted as a JSON number.
        event.setSource("{\"operation\":\"" + operation + "\",\"outBillEntityType\":\"" + FEED + "\",\"outBillIds\":["
            + bill.getPkValue() + "]}");
        new OutUpdateMftStockServiceEvent().handleEvent(event);
    }

    private DynamicObjectCollection stockEntries() {
        // Reloads on each call, so sizes reflect what the handler saved and not the stale stock
        // field.
        return MemoryStore.load("pom_mftstock", stock.getPkValue()).getDynamicObjectCollection("stockentry");
    }

    private static DynamicObject feedEntry(DynamicObject bill) {
        return MemoryStore.load(FEED, bill.getPkValue()).getDynamicObjectCollection("billentry").get(0);
    }

    private static int trackerRows() {
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("sys"), "select count(*) c from t_botp_billtracker")) {
            // The count query returns one row, which next() reads.
            return ds.next().getInteger("c");
        }
    }

    @Test
    public void auditedFeedBillAddsAStockRowAndUnauditRemovesIt() {
        DynamicObject bill = feedBill("BL-1", true);
        fire("updateStock", bill);

        DynamicObjectCollection entries = stockEntries();
        // The appended row should carry 5 as feedingqty and standqty and sourcetype "D", and the
        // feed entry's mainbillentryid and link should point back to it.
        assertEquals(2, entries.size());
        DynamicObject added = entries.get(1);
        assertEquals(0, new BigDecimal("5").compareTo(added.getBigDecimal("feedingqty")));
        assertEquals(0, new BigDecimal("5").compareTo(added.getBigDecimal("standqty")));
        assertEquals("D", added.getString("sourcetype"));
        DynamicObject entry = feedEntry(bill);
        assertEquals(added.getLong("id"), entry.getLong("mainbillentryid"));
        assertEquals("B", entry.getString("updatestockresult"));
        DynamicObject link = entry.getDynamicObjectCollection("billentry_lk").get(0);
        // The link's source table id must match the table id that ConvertMetaServiceHelper gives
        // for pom_mftstock's stockentry.
        assertEquals((long) ConvertMetaServiceHelper.loadTableDefine("pom_mftstock", "stockentry").getTableId(),
            link.getLong("billentry_lk_stableid"));
        assertEquals(added.getLong("id"), link.getLong("billentry_lk_sid"));
        // One write-back produces one change log, one tracker row and an "auditCalMaterial"
        // trigger.
        assertEquals(1, MemoryStore.loadAll("pom_xmfstockchangelog").size());
        assertEquals(1, trackerRows());
        assertEquals("auditCalMaterial", EventServiceHelper.TRIGGERED.get(0)[0]);

        // deleteStock must undo every effect: the row is removed, mainbillentryid becomes 0, the
        // result returns to "A", and the links, logs and tracker rows are gone.
        fire("deleteStock", bill);
        assertEquals(1, stockEntries().size());
        entry = feedEntry(bill);
        assertEquals(0L, entry.getLong("mainbillentryid"));
        assertEquals("A", entry.getString("updatestockresult"));
        assertTrue(entry.getDynamicObjectCollection("billentry_lk").isEmpty());
        assertEquals(0, MemoryStore.loadAll("pom_xmfstockchangelog").size());
        assertEquals(0, trackerRows());
    }

    @Test
    public void onlyAddedRowsOfOrdersWhoseTypeAllowsItAreWrittenBack() {
        fire("updateStock", feedBill("BL-2", false));
        // With isadd false, the count stays at the single original entry.
        assertEquals(1, stockEntries().size());

        // The type is reloaded and saved with the flag off, so the next bill adds no row even
        // though isadd is true.
        DynamicObject type = MemoryStore.load("mpdm_transactproduct", stock.getDynamicObject("transactiontypeid").getPkValue());
        type.set("isoffrequpdatestock", false);
        save(type);
        fire("updateStock", feedBill("BL-3", true));
        assertEquals(1, stockEntries().size());
    }

    @Test
    public void unauditKeepsTheStockRowWhileAnotherBillIsLinkedToIt() {
        DynamicObject bill = feedBill("BL-4", true);
        fire("updateStock", bill);
        long addedId = stockEntries().get(1).getLong("id");
        // A second bill is linked to the added stock row by table id, stock pk and row id;
        // deleteStock is then expected to keep that row and the feed entry's mainbillentryid.
        DynamicObject pick = BusinessDataServiceHelper.newDynamicObject("im_mdc_mftproorder");
        DynamicObject link = pick.getDynamicObjectCollection("billentry").addNew()
            .getDynamicObjectCollection("billentry_lk").addNew();
        link.set("billentry_lk_stableid", ConvertMetaServiceHelper.loadTableDefine("pom_mftstock", "stockentry").getTableId());
        link.set("billentry_lk_sbillid", stock.getPkValue());
        link.set("billentry_lk_sid", addedId);
        save(pick);

        fire("deleteStock", bill);
        assertEquals(2, stockEntries().size());
        assertEquals(addedId, feedEntry(bill).getLong("mainbillentryid"));
    }

    private DynamicObject addStockEntry(String issuemode) {
        // Reloads and re-saves the stock bill so the new entry gets an id, then returns the last
        // of the reloaded entries.
        DynamicObject saved = MemoryStore.load("pom_mftstock", stock.getPkValue());
        saved.getDynamicObjectCollection("stockentry").addNew().set("issuemode", issuemode);
        save(saved);
        DynamicObjectCollection entries = stockEntries();
        return entries.get(entries.size() - 1);
    }

    @Test
    public void replacingTwoEntriesOfOneStockBillLogsEachEntryOnce() {
        DynamicObject first = stockEntries().get(0);
        first.set("issuemode", "A");
        // The entry's parent is the loaded stock bill, so saving it persists issuemode "A".
        save((DynamicObject) first.getParent());
        DynamicObject second = addStockEntry("B");

        DynamicObject bill = feedBill("BL-5", false);
        DynamicObjectCollection billEntries = bill.getDynamicObjectCollection("billentry");
        // The copy mirrors every linking field of the first entry, so the two entries differ only
        // in stockentryid.
        DynamicObject copy = billEntries.addNew();
        for (String field : new String[] {"manubillid", "manuentryid", "mainbillid", "mainbillnumber", "isadd",
            "updatestockresult", "baseqty", "baseunit"}) {
            copy.set(field, billEntries.get(0).get(field));
        }
        // Each entry is marked with materialreplace "1" and aims at one stock row, and both rows
        // are expected to end with issuemode "C".
        billEntries.get(0).set("materialreplace", "1");
        billEntries.get(0).set("stockentryid", first.getLong("id"));
        copy.set("materialreplace", "1");
        copy.set("stockentryid", second.getLong("id"));
        save(bill);

        fire("updateStock", bill);

        for (DynamicObject entry : stockEntries()) {
            assertEquals("C", entry.getString("issuemode"));
        }
        List<DynamicObject> logs = MemoryStore.loadAll("pom_xmfstockchangelog");
        // Two logs whose stockentryid values equal the two entry ids show that each replaced entry
        // is logged exactly once.
        assertEquals(2, logs.size());
        Set<Long> loggedEntries = new HashSet<>();
        for (DynamicObject log : logs) {
            loggedEntries.add(log.getLong("stockentryid"));
        }
        Set<Long> expected = new HashSet<>();
        expected.add(first.getLong("id"));
        expected.add(second.getLong("id"));
        assertEquals(expected, loggedEntries);
    }
}
