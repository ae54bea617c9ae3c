/*
 * Tests the serial number hooks that run on manufacturing order operations, with each call to the
 * dispatched SerialNumberService recorded in DispatchServiceHelper.CALLS. setUp clears the store
 * and the call log and saves an organisation. tearDown registers a plain SerialNumberService
 * again, so the failing service one test registers cannot reach later tests. Orders are saved with
 * one entry whose material inventory info turns serial numbers on or off.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.dispatch.SerialNumberService;

public class SerialNumberHelperTest {
    private DynamicObject org;

    @Before
    public void setUp() {
        MemoryStore.clear();
        DispatchServiceHelper.CALLS.clear();
        org = save("bos_org");
    }

    @After
    public void tearDown() {
        // This runs after every test, even one that fails, and restores the service replaced in
        // aFailedSerialNumberHandlingStopsTheOperation.
        DispatchServiceHelper.register("scmc", "sbs", "SerialNumberService", new SerialNumberService());
    }

    /** 已保存的生产订单，一行分录，物料是否启用序列号 */
    private DynamicObject savedOrder(boolean serial, String serialNumber) {
        DynamicObject inv = save("bd_materialinventoryinfo", "enableserial", serial);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("org", org);
        bill.set("billno", "MO-1");
        DynamicObject entry = bill.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("materielinv", inv);
        entry.set("serialnumber", serialNumber);
        save(bill);
        // The helper returns the bill as reloaded from the store rather than the object that was
        // just saved.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pom_mftorder");
    }

    private static boolean called(String method) {
        // Each recorded call holds the method name at index 3.
        return DispatchServiceHelper.CALLS.stream().anyMatch(call -> method.equals(call[3]));
    }

    @Test
    public void submitHandsSerialNumberBillsToTheSerialNumberService() {
        DynamicObject bill = savedOrder(true, null);
        // A bill whose material uses serial numbers is expected to trigger both
        // deleteSurplusRelation and handleSNByBillOperate.
        SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] {bill}, "submit");
        assertTrue(called("deleteSurplusRelation"));
        assertTrue(called("handleSNByBillOperate"));

        DispatchServiceHelper.CALLS.clear();
        SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] {savedOrder(false, null)}, "audit");
        // When the material has serial numbers off, no service call is expected at all.
        assertTrue(DispatchServiceHelper.CALLS.isEmpty());
    }

    /** 序列号服务处理失败 */
    public static class FailingService extends SerialNumberService {
        @Override
        public Map<String, Object> handleSNByBillOperate(String billType, String operate, Collection<?> billIds) {
            Map<String, Object> result = new HashMap<>();
            result.put("result", false);
            result.put("failreason", "序列号已出库");
            return result;
        }
    }

    @Test
    public void aFailedSerialNumberHandlingStopsTheOperation() {
        // Registered under the same app, service and name as the normal service, so it replaces
        // that service until tearDown.
        DispatchServiceHelper.register("scmc", "sbs", "SerialNumberService", new FailingService());
        try {
            SerialNumberHelper.operateCallSNSerivce(new DynamicObject[] {savedOrder(true, null)}, "audit");
            // Reaching this line means no exception was thrown, which fails the test.
            fail();
        } catch (KDBizException e) {
            // The exception message is the service's failreason, passed through unchanged.
            assertEquals("序列号已出库", e.getMessage());
        }
    }

    @Test
    public void submitCopiesEntrySerialNumbersOrAsksToSaveNewRowsFirst() {
        DynamicObject bill = savedOrder(true, "SN-001");
        bill.set("remark", "changed");
        // An empty error map means the submit passed, and the entry's serial number is written
        // into a bill serial number relation.
        assertTrue(SerialNumberHelper.validateCallSNService(java.util.Collections.singletonList(bill), "submit").isEmpty());
        DynamicObject relation = BusinessDataServiceHelper.load("sbs_billsnrelation", "id", null)[0];
        assertEquals(bill.getPkValue(), relation.get("billid"));
        DynamicObject sn = relation.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("SN-001", sn.getString("snnumber"));
        // invorg is taken from the order's org.
        assertEquals(org.getPkValue(), sn.get("invorg"));

        DynamicObject newRow = bill.getDynamicObjectCollection("treeentryentity").addNew();
        // Id 0 marks a row that has not been saved yet; the test expects one error for it, asking
        // that the bill be saved first.
        newRow.set("id", 0L);
        newRow.set("serialnumber", "SN-002");
        Map<Object, List<String>> errors = SerialNumberHelper.validateCallSNService(java.util.Collections.singletonList(bill), "submit");
        // Errors are keyed by bill id, with one message in the list for the unsaved row.
        assertEquals(1, errors.get(bill.getPkValue()).size());
    }
}
