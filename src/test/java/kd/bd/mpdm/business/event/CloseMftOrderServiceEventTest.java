/*
 * Tests the close-order event handler against the in-memory store. Each test saves orders whose
 * entries carry "task/pick" status pairs, sends a JSON source naming entry ids and flags, and then
 * reloads the stored order to read each entry's bizstatus. The handler is expected to return the
 * event id. Saved rows live in MemoryStore and the BFTrackerServiceHelper link list, and setUp
 * empties both before every test.
 */
package kd.bd.mpdm.business.event;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public class CloseMftOrderServiceEventTest {

    @Before
    public void setUp() {
        // Both stores are static, so without these clears, orders or tracker links from an earlier
        // test could change the outcome here.
        MemoryStore.clear();
        BFTrackerServiceHelper.LINKS.clear();
    }

    /** An order with one entry per "taskstatus/pickstatus" given. */
    private static DynamicObject order(String entity, String billstatus, String... entryStates) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        // The bill number comes from the entry count, so two states give "MO-2", and orders with
        // the same number of entries share a bill number.
        order.set("billno", "MO-" + entryStates.length);
        order.set("billstatus", billstatus);
        for (String state : entryStates) {
            DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
            // Every entry starts at bizstatus "A", which is the value the tests read back for an
            // entry left open.
            entry.set("bizstatus", "A");
            // Each state must contain a slash: "D/B" gives taskstatus "D" and pickstatus "B",
            // while a state without one throws ArrayIndexOutOfBoundsException at index 1.
            entry.set("taskstatus", state.split("/")[0]);
            entry.set("pickstatus", state.split("/")[1]);
        }
        // Saving assigns the entry ids that entryId reads, so an order must be saved before its
        // ids can go into an event source.
        save(order);
        return order;
    }

    private static long entryId(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("treeentryentity").get(row).getLong("id");
    }

    private static Object close(String source) {
        KDBizEvent event = new KDBizEvent("closeMftOrder", source);
        // Every event uses id "e1", which the tests expect handleEvent to return.
        event.setEventId("e1");
        return new CloseMftOrderServiceEvent().handleEvent(event);
    }

    private static String bizstatus(DynamicObject order, int row) {
        // Reads the stored copy rather than the object passed in, so the assertions see what the
        // handler persisted.
        DynamicObject stored = MemoryStore.load(order.getDataEntityType().getName(), order.getPkValue());
        return stored.getDynamicObjectCollection("treeentryentity").get(row).getString("bizstatus");
    }

    @Test
    public void namedEntryOfAuditedOrderIsClosed() {
        // Both entries are "D/B" but only the first id is sent, so the second entry shows that
        // entries not named stay at "A".
        DynamicObject order = order("pom_mftorder", "C", "D/B", "D/B");
        Object returned = close("{\"orderentryids\":[" + entryId(order, 0)
            + "],\"modetype\":\"1\",\"isautoflag\":\"0\",\"iscloseorder\":\"0\"}");
        assertEquals("e1", returned);
        assertEquals("C", bizstatus(order, 0));
        assertEquals("A", bizstatus(order, 1));
    }

    @Test
    public void autoAndPickCloseNeedFinishedAndPickedEntries() {
        // auto close: the unfinished entry stays open; manual close (isautoflag 1) closes it
        DynamicObject order = order("pom_mftorder", "C", "C/B", "D/B");
        String ids = entryId(order, 0) + "," + entryId(order, 1);
        close("{\"orderentryids\":[" + ids + "],\"modetype\":\"1\",\"isautoflag\":\"0\"}");
        assertEquals("A", bizstatus(order, 0));
        assertEquals("C", bizstatus(order, 1));
        close("{\"orderentryids\":[" + ids + "],\"modetype\":\"1\",\"isautoflag\":\"1\"}");
        assertEquals("C", bizstatus(order, 0));
        // closed by a picking bill (iscloseorder 1): an entry not picked yet stays open; modetype 2 is om_mftorder
        DynamicObject om = order("om_mftorder", "C", "D/A", "D/B");
        // The source is a JSON array. The first object sends entry 0 ("D/A") with the flags, the
        // second sends entry 1 ("D/B") alone, and only entry 1 is expected to close.
        close("[{\"orderentryids\":[" + entryId(om, 0) + "],\"modetype\":\"2\",\"iscloseorder\":\"1\"},"
            + "{\"orderentryids\":[" + entryId(om, 1) + "]}]");
        assertEquals("A", bizstatus(om, 0));
        assertEquals("C", bizstatus(om, 1));
    }

    @Test
    public void unauditedOrderOrUnauditedTargetBillKeepsOrderOpen() {
        DynamicObject draft = order("pom_mftorder", "A", "D/B");
        DynamicObject pushed = order("pom_mftorder", "C", "D/B");
        DynamicObject inBill = save("im_mdc_mftmanuinbill", "billstatus", "B");
        // Each link row holds the source entity, source id, target entity and target id, in that
        // order.
        BFTrackerServiceHelper.LINKS.add(new Object[] {"pom_mftorder", pushed.getPkValue(), "im_mdc_mftmanuinbill",
            inBill.getPkValue()});
        // Both entries are "D/B", yet neither may close: the draft has billstatus "A", and the
        // pushed order is linked to a bill with billstatus "B".
        close("{\"orderentryids\":[" + entryId(draft, 0) + "," + entryId(pushed, 0) + "],\"modetype\":\"1\"}");
        assertEquals("A", bizstatus(draft, 0));
        assertEquals("A", bizstatus(pushed, 0));
    }
}
