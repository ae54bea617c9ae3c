/*
 * Tests the handler that copies device type fields onto pmpd_project records after a save. handle
 * sends a save event with the entity number and one business key, and stored reloads a project
 * from MemoryStore. Saving an mpdm_materialmtcinfo updates the projects that reference that
 * device, while saving an mpdm_mrtype updates only the projects whose fixdevicetype is that type.
 */
package kd.bd.mpdm.business.event;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class UpdateProjectEventTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static void handle(String entityNumber, Object id) {
        EntityEvent event = new EntityEvent();
        event.setEntityNumber(entityNumber);
        event.setOperation("save");
        // The pk is sent as its string form.
        event.setBusinesskeys(Collections.singletonList(id.toString()));
        new UpdateProjectEvent().handleEvent(event);
    }

    private static DynamicObject stored(DynamicObject obj) {
        return MemoryStore.load("pmpd_project", obj.getPkValue());
    }

    @Test
    public void deviceChangeCopiesItsTypeAndModelsToProjects() {
        DynamicObject mrType = save("mpdm_mrtype", "modelone", "M1", "modelmpdone", "MPD1", "modeltwo", "M2",
            "modeltrd", "M3");
        DynamicObject device = save("mpdm_materialmtcinfo", "egmodelone", "EG1", "mratype", mrType);
        // The project refers to the device through "devices", and its modelone "old" is there to
        // be overwritten.
        DynamicObject project = save("pmpd_project", "devices", device, "modelone", "old");
        handle("mpdm_materialmtcinfo", device.getPkValue());
        DynamicObject after = stored(project);
        // fixdevicetype becomes the device's mratype; modelone, modelmpdone and modeltrd come from
        // that type, while egmodelone comes from the device.
        assertEquals(mrType.getPkValue(), after.getDynamicObject("fixdevicetype").getPkValue());
        assertEquals("M1", after.getString("modelone"));
        assertEquals("MPD1", after.getString("modelmpdone"));
        assertEquals("M3", after.getString("modeltrd"));
        assertEquals("EG1", after.getString("egmodelone"));
    }

    @Test
    public void deviceTypeChangeUpdatesOnlyProjectsOfThatType() {
        DynamicObject mrType = save("mpdm_mrtype", "modelone", "M1", "modelmpdone", "MPD1", "modeltwo", "M2",
            "modeltrd", "M3");
        DynamicObject otherType = save("mpdm_mrtype", "modelone", "X");
        // egmodelone "EG0" is expected to survive a type change, and the project of otherType is
        // expected to keep modelone "old".
        DynamicObject project = save("pmpd_project", "fixdevicetype", mrType, "modelone", "old", "egmodelone", "EG0");
        DynamicObject other = save("pmpd_project", "fixdevicetype", otherType, "modelone", "old");
        handle("mpdm_mrtype", mrType.getPkValue());
        assertEquals("M1", stored(project).getString("modelone"));
        assertEquals("M2", stored(project).getString("modeltwo"));
        assertEquals("EG0", stored(project).getString("egmodelone"));
        assertEquals("old", stored(other).getString("modelone"));
    }
}
