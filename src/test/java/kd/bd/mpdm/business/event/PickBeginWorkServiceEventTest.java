/*
 * Tests the handler that reacts to the audit of an im_mdc_mftproorder bill. Each test saves orders
 * with one entry (planstatus "C", taskstatus "A") under a transaction type with pickbeginwork set,
 * builds a source listing each order's entry id and bill id, and reads the operations recorded in
 * OperationServiceHelper.CALLS, which setUp clears along with MemoryStore. Each recorded call is
 * read as operation key, entity and id array, and calls() formats the first two as "key@entity" so
 * that the order of calls can be compared.
 */
package kd.bd.mpdm.business.event;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class PickBeginWorkServiceEventTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        OperationServiceHelper.CALLS.clear();
    }

    private static DynamicObject transType(boolean isprocedure) {
        // pickbeginwork is always true here; isprocedure chooses whether an order's operations or
        // the order itself is started.
        return save("mpdm_transactproduct", "pickbeginwork", true, "isprocedure", isprocedure);
    }

    private static DynamicObject order(DynamicObject type, String billno) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", billno);
        order.set("transactiontype", type);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("planstatus", "C");
        entry.set("taskstatus", "A");
        save(order);
        return order;
    }

    private static long entryId(DynamicObject order) {
        return order.getDynamicObjectCollection("treeentryentity").get(0).getLong("id");
    }

    private static Object audit(DynamicObject... orders) {
        StringBuilder rows = new StringBuilder();
        for (DynamicObject order : orders) {
            // Rows are joined by commas, the first without one, so two orders give
            // {"manuentryid":..,"manubillid":..},{...}.
            rows.append(rows.length() == 0 ? "" : ",").append("{\"manuentryid\":").append(entryId(order))
                .append(",\"manubillid\":").append(order.getPkValue()).append('}');
        }
        EntityEvent event = new EntityEvent();
        event.setEventId("e1");
        event.setEntityNumber("im_mdc_mftproorder");
        event.setOperation("audit");
        // The source is a JSON array holding one bill whose billentry contains the rows; biztime
        // and billno are fixed.
        event.setSource("[{\"biztime\":1767225600000,\"billno\":\"LL-1\",\"billentry\":[" + rows + "]}]");
        return new PickBeginWorkServiceEvent().handleEvent(event);
    }

    private static List<String> calls() {
        List<String> result = new ArrayList<>();
        for (Object[] call : OperationServiceHelper.CALLS) {
            result.add(call[0] + "@" + call[1]);
        }
        return result;
    }

    @Test
    public void auditedPickStartsWorkOnTheOrder() {
        DynamicObject order = order(transType(false), "MO-1");
        assertEquals("e1", audit(order));
        assertEquals(1, OperationServiceHelper.CALLS.size());
        assertEquals("beginwork@pom_mftorder", calls().get(0));
        // The id array holds only this order's pk.
        assertArrayEquals(new Object[] {order.getPkValue()}, (Object[]) OperationServiceHelper.CALLS.get(0)[2]);
    }

    @Test
    public void procedureOrdersStartTheirOperationsOrTheOrderWhenThereIsNoRoute() {
        DynamicObject type = transType(true);
        DynamicObject withTech = order(type, "MO-2");
        DynamicObject noTech = order(type, "MO-3");
        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        // The routing record refers to the order by its pk as a string and to the entry as an
        // object, and it has one operation row, "10".
        tech.set("manufactureorderid", withTech.getPkValue().toString());
        tech.set("mftentryseq", withTech.getDynamicObjectCollection("treeentryentity").get(0));
        tech.getDynamicObjectCollection("oprentryentity").addNew().set("oprno", "10");
        save(tech);

        // With isprocedure true, the order that has a routing record expects donothing_start on
        // that record, and the order without one falls back to beginwork, in that order.
        audit(withTech, noTech);
        assertEquals(2, OperationServiceHelper.CALLS.size());
        assertEquals("donothing_start@sfc_manftech", calls().get(0));
        assertArrayEquals(new Object[] {tech.getPkValue()}, (Object[]) OperationServiceHelper.CALLS.get(0)[2]);
        assertEquals("beginwork@pom_mftorder", calls().get(1));
        assertArrayEquals(new Object[] {noTech.getPkValue()}, (Object[]) OperationServiceHelper.CALLS.get(1)[2]);
    }

    @Test
    public void anOrderWithoutATransactionTypeIsSkippedAndTheOthersStillStartWork() {
        DynamicObject typed = order(transType(false), "MO-4");
        // Created with a null type and listed first in the audit, so the test shows that skipping
        // it still lets the later order start work.
        DynamicObject untyped = order(null, "MO-5");

        assertEquals("e1", audit(untyped, typed));
        assertEquals(1, OperationServiceHelper.CALLS.size());
        assertEquals("beginwork@pom_mftorder", calls().get(0));
        assertArrayEquals(new Object[] {typed.getPkValue()}, (Object[]) OperationServiceHelper.CALLS.get(0)[2]);
    }
}
