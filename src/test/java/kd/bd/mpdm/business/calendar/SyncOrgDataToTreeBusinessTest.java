/*
 * Builds an org hierarchy, a workshop, work centres and existing tree nodes in the in-memory
 * store, then runs syncOrgData once. It checks the resulting mpdm_org_workcenter_tree nodes by
 * number: their parent, type, long number, level and leaf flag.
 */
package kd.bd.mpdm.business.calendar;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SyncOrgDataToTreeBusinessTest {
    /**
     * Id of the second org-structure view used in this test.
     */
    private static final long CUSTOM_VIEW = 914427355726916608L;

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject org(long id, String number) {
        return save("bos_org", "id", id, "number", number, "name", number);
    }

    /**
     * Each structure row is saved as a leaf, yet the test expects PLANT to be a non-leaf in the
     * synced tree.
     */
    private static void structure(long view, DynamicObject org, DynamicObject parent, int level, String longnumber) {
        save("bos_org_structure", "view", view, "org", org, "parent", parent, "level", level, "longnumber",
            longnumber, "isleaf", true);
    }

    /** The synced trees by number. */
    private static Map<String, DynamicObject> trees() {
        Map<String, DynamicObject> trees = new HashMap<>();
        for (DynamicObject tree : MemoryStore.loadAll("mpdm_org_workcenter_tree")) {
            trees.put(tree.getString("number"), tree);
        }
        return trees;
    }

    private static String parentNumber(DynamicObject tree) {
        return tree.getDynamicObject("parent").getString("number");
    }

    @Test
    public void orgsWorkshopsAndWorkCentresBecomeOneTree() {
        DynamicObject root = org(100L, "ROOT");
        DynamicObject plant = org(101L, "PLANT");
        DynamicObject hand = org(200L, "HAND");
        DynamicObject custom = org(300L, "CUSTOM");
        DynamicObject stray = org(999L, "STRAY");
        structure(4L, root, null, 1, "ROOT");
        structure(4L, plant, root, 2, "ROOT!PLANT");
        // an org of the custom view whose parent is in neither view hangs under the root
        structure(CUSTOM_VIEW, custom, stray, 2, "STRAY!CUSTOM");
        DynamicObject workshop = save("mpdm_workshopsetup", "createorg", plant, "workshoporg", org(400L, "WS1"),
            "enable", "1", "status", "C");
        save("mpdm_workcentre", "createorg", plant, "number", "WC1", "name", "Centre", "workshop", workshop,
            "enable", "1", "status", "C");
        save("mpdm_workcentre", "createorg", plant, "number", "WC-OFF", "enable", "0", "status", "C");
        // a hand-made node is kept; an earlier synced node is rebuilt
        save("mpdm_org_workcenter_tree", "number", "HAND", "org", hand, "parentorg", root, "issyncdata", false,
            "longnumber", "HAND");
        save("mpdm_org_workcenter_tree", "number", "OLD", "org", plant, "issyncdata", true);

        SyncOrgDataToTreeBusiness business = new SyncOrgDataToTreeBusiness();
        business.syncOrgData();

        Map<String, DynamicObject> trees = trees();
        // The key set is the failure message, so a wrong count lists the numbers actually synced.
        assertEquals(trees.keySet().toString(), 6, trees.size());
        assertEquals("ROOT", parentNumber(trees.get("PLANT")));
        assertFalse(trees.get("PLANT").getBoolean("isleaf"));
        assertEquals("ROOT", parentNumber(trees.get("CUSTOM")));
        assertEquals("ROOT", parentNumber(trees.get("HAND")));
        // The kept hand-made node has type A, the workshop node B and the work-centre node C.
        assertEquals("A", trees.get("HAND").getString("type"));
        DynamicObject ws = trees.get("WS1");
        assertEquals("B", ws.getString("type"));
        assertEquals("PLANT", parentNumber(ws));
        // The workshop's long number extends its parent's, with ! as separator: ROOT!PLANT plus
        // WS1.
        assertEquals("ROOT!PLANT!WS1", ws.getString("longnumber"));
        DynamicObject wc = trees.get("WC1");
        assertEquals("C", wc.getString("type"));
        assertEquals("WS1", parentNumber(wc));
        // Levels count from the root: ROOT 1, PLANT 2, WS1 3, so WC1 is 4.
        assertEquals(4, wc.getInt("level"));
        assertTrue(wc.getBoolean("isleaf"));
        // getOrgDatas with null returns the same count of six as the stored tree.
        assertEquals(6, business.getOrgDatas(null).size());
    }
}
