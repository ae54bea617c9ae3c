/*
 * Drives EventServiceOperatorGroupSync.handleEvent with bd_operatorgroup events and checks the
 * qcbd_qualityorg copy it keeps for each group, found by srcid equal to the group's primary key. A
 * mpdm_upgradsynconf row numbered QualityOrg for bd_operatorgroup must be saved first: with enable
 * "0" no copy is made. Groups are built of type ZJZ and then saved. Each event carries the group's
 * key as its only business key, and handleEvent is expected to return the event id. The tests
 * check what save, disable and delete do to the copy, including when it is referenced by an
 * inspection bill.
 */
package kd.bd.mpdm.business.upgrade;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EventServiceOperatorGroupSyncTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Saves the sync configuration; enable is passed as text, "1" or "0".
     */
    private static void conf(String enable) {
        save("mpdm_upgradsynconf", "number", "QualityOrg", "srcentitynumid", "bd_operatorgroup",
            "enable", enable);
    }

    /**
     * Every group gets the number G1, so tests holding two groups tell their copies apart only by
     * srcid, never by number. One entry row is added per operator number, in the order given.
     */
    private static DynamicObject group(String... operatorNumbers) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_operatorgroup");
        group.set("number", "G1");
        group.set("name", "Quality group");
        group.set("operatorgrouptype", "ZJZ");
        group.set("enable", "1");
        for (String number : operatorNumbers) {
            group.getDynamicObjectCollection("entryentity").addNew().set("operatornumber", number);
        }
        save(group);
        return group;
    }

    /**
     * The operation is passed as the plain text "save", "disable" or "delete", and the event id is
     * always "e1".
     */
    private static Object sync(String operation, DynamicObject group) {
        EntityEvent event = new EntityEvent();
        event.setEventId("e1");
        event.setEntityNumber("bd_operatorgroup");
        event.setOperation(operation);
        event.setBusinesskeys(Collections.singletonList(group.getPkValue().toString()));
        return new EventServiceOperatorGroupSync().handleEvent(event);
    }

    /**
     * The lookup is by srcid. It yields null when no copy exists, which the delete test relies on.
     */
    private static DynamicObject qualityOrg(DynamicObject group) {
        return BusinessDataServiceHelper.loadSingle("qcbd_qualityorg",
            new QFilter("srcid", "=", group.getPkValue()).toArray());
    }

    @Test
    public void savedOperatorGroupIsCopiedToAnAuditedQualityOrg() {
        conf("1");
        DynamicObject group = group("OP1");
        assertEquals("e1", sync("save", group));
        DynamicObject org = qualityOrg(group);
        assertEquals("G1", org.getString("number"));
        // A copy made by a save is expected in status C, the audited status.
        assertEquals("C", org.getString("status"));
        DynamicObject entry = org.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("OP1", entry.getString("operatornumber"));
        // srcentryid ties each entry of the copy to the primary key of the group entry it came
        // from.
        assertEquals(group.getDynamicObjectCollection("entryentity").get(0).getPkValue(), entry.get("srcentryid"));
    }

    @Test
    public void resaveFollowsTheGroupsEntriesAndDisableFollowsItsState() {
        conf("1");
        DynamicObject group = group("OP1", "OP2");
        sync("save", group);
        DynamicObjectCollection entries = group.getDynamicObjectCollection("entryentity");
        // Dropping OP1 and adding OP3 leaves the group with OP2 and OP3. After the second sync the
        // copy is expected to hold exactly these two, in that order.
        entries.remove(0);
        entries.addNew().set("operatornumber", "OP3");
        group.set("name", "Renamed");
        save(group);
        sync("save", group);
        DynamicObject org = qualityOrg(group);
        // load with a null filter returns every quality org, so a count of 1 shows the resave
        // updated the copy instead of adding a second one.
        assertEquals(1, BusinessDataServiceHelper.load("qcbd_qualityorg", "id", null).length);
        assertEquals("Renamed", org.getString("name"));
        DynamicObjectCollection orgEntries = org.getDynamicObjectCollection("entryentity");
        assertEquals(2, orgEntries.size());
        assertEquals("OP2", orgEntries.get(0).getString("operatornumber"));
        assertEquals("OP3", orgEntries.get(1).getString("operatornumber"));
        // Disabling the group is expected to set the copy's enable to "0".
        sync("disable", group);
        assertEquals("0", qualityOrg(group).getString("enable"));
    }

    @Test
    public void qualityOrgOfAGroupNoLongerOfTheQualityTypeKeepsItsFieldsAndIsStillSaved() {
        conf("1");
        DynamicObject group = group("OP1");
        sync("save", group);
        DynamicObject stored = qualityOrg(group);
        // The stored copy is first set to status B, so the final "C" can only come from a new
        // audit.
        stored.set("status", "B");
        save(stored);

        // Once the group type moves from ZJZ to SCZ, the copy is expected to keep its old name,
        // type and single entry, and the new OP2 entry is not carried over.
        group.set("operatorgrouptype", "SCZ");
        group.set("name", "Production group");
        group.getDynamicObjectCollection("entryentity").addNew().set("operatornumber", "OP2");
        save(group);
        assertEquals("e1", sync("save", group));

        DynamicObject org = qualityOrg(group);
        assertEquals(1, BusinessDataServiceHelper.load("qcbd_qualityorg", "id", null).length);
        assertEquals("Quality group", org.getString("name"));
        assertEquals("ZJZ", org.getString("operatorgrouptype"));
        DynamicObjectCollection orgEntries = org.getDynamicObjectCollection("entryentity");
        assertEquals(1, orgEntries.size());
        assertEquals("OP1", orgEntries.get(0).getString("operatornumber"));
        assertEquals("C", org.getString("status")); // saved through the save operation and audited again
    }

    @Test
    public void deleteSparesReferencedQualityOrgsAndNothingSyncsWithoutEnabledConf() {
        conf("1");
        DynamicObject used = group("OP1");
        DynamicObject unused = group("OP2");
        sync("save", used);
        sync("save", unused);
        // An inspection bill now references the copy of the used group, and that copy is expected
        // to survive the delete; the unused group's copy is removed.
        save("qcp_inspectbill", "qualityorg", qualityOrg(used));
        sync("delete", used);
        sync("delete", unused);
        assertEquals("G1", qualityOrg(used).getString("number"));
        assertNull(qualityOrg(unused));

        // The second case starts over on an empty store, with the configuration disabled.
        MemoryStore.clear();
        conf("0");
        sync("save", group("OP1"));
        assertEquals(0, BusinessDataServiceHelper.load("qcbd_qualityorg", "id", null).length);
    }
}
