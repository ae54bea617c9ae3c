/*
 * Tests the material plan info event handler by sending business keys "101" and "102" and
 * inspecting the calls recorded in DispatchServiceHelper.CALLS, which setUp clears. An audit is
 * expected to return the keys and record exactly one materialAttrSync call.
 */
package kd.bd.mpdm.business.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.servicehelper.DispatchServiceHelper;

public class MaterialPlanInfoAuditSynMaterialAttrTest {

    @Before
    public void setUp() {
        DispatchServiceHelper.CALLS.clear();
    }

    private static Object handle(String operation) {
        EntityEvent event = new EntityEvent();
        event.setOperation(operation);
        // The keys arrive as strings, but the dispatched argument is expected to hold them as a
        // set of longs, 101L and 102L.
        event.setBusinesskeys(Arrays.asList("101", "102"));
        return new MaterialPlanInfoAuditSynMaterialAttr().handleEvent(event);
    }

    @Test
    public void auditSyncsTheMaterialAttributesOfThePlanInfos() {
        assertEquals(Arrays.asList("101", "102"), handle("audit"));
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        Object[] call = DispatchServiceHelper.CALLS.get(0);
        assertEquals("materialAttrSync", call[3]);
        Object[] args = (Object[]) call[4];
        assertEquals(new HashSet<Object>(Arrays.asList(101L, 102L)), args[0]);
        assertEquals("mpdm_materialplan", args[1]);
    }

    @Test
    public void enableSyncsTooOtherOperationsDoNot() {
        handle("enable");
        handle("save");
        // Two operations leave only one recorded call, so "save" dispatches nothing, and element 2
        // of that call names the service interface.
        assertEquals(1, DispatchServiceHelper.CALLS.size());
        assertTrue(DispatchServiceHelper.CALLS.get(0)[2].toString().contains("IMaterialBizInfoSyncService"));
    }
}
