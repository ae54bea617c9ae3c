/*
 * Tests MftOrderSelectLotMain on production orders. It opens a lot selection form and, on save,
 * sets each tree row's lot from its batch number. Both depend on the INV0003 parameter and on a
 * msmod_lotmainfileconfig entry for pom_mftorder. Lots are matched by number and checked against
 * the row's material. Rows whose lot belongs to another material are reported together in one
 * error.
 */
package kd.bd.mpdm.business.lotmain;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.PlainFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftOrderSelectLotMainTest {
    private DynamicObject material;

    @Before
    public void setUp() {
        MemoryStore.clear();
        material = save("bd_material");
    }

    /** The order's lot main file configuration, kept by the lot main file application. */
    private static void configureLotMainFile() {
        // Maps the order's batch-number field, lot-id field and material path, which the matching
        // and the form's parameters are read from.
        save("msmod_lotmainfileconfig", "billentity", "pom_mftorder", "lotnumfield", "treeentryentity.batchno",
            "lotidfield", "lot", "materialfield", "materielinv.masterid");
    }

    private DynamicObject order() {
        DynamicObject lotMaterial = save("bd_materialinventoryinfo", "enablelot", true, "masterid", material);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        // Four rows: L1 with a lot-enabled material, a blank batch number, L3 with no material,
        // and L4 with a lot-enabled material.
        for (Object[] v : new Object[][] {{lotMaterial, "L1"}, {lotMaterial, ""}, {null, "L3"}, {lotMaterial, "L4"}}) {
            DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
            row.set("materielinv", v[0]);
            row.set("batchno", v[1]);
        }
        return save(order);
    }

    @Test
    public void lotListIsShownOnlyWhenLotMainFileIsUsedAndConfigured() {
        DynamicObject order = order();
        PlainFormView view = new PlainFormView(new PlainDataModel(order));
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        // Without the INV0003 parameter the lot main file is not in use, and asking for the list
        // only shows a tip.
        assertFalse(MftOrderSelectLotMain.isUseLotMainFile());
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        assertEquals(1, view.tips.size());

        // With the parameter saved, lot main files are in use, but no form opens until the order
        // has a configuration.
        save("sbs_scmcapplevelparam", "INV0003", true);
        assertTrue(MftOrderSelectLotMain.isUseLotMainFile());
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        assertTrue(view.forms.isEmpty()); // no configuration for the order

        configureLotMainFile();
        ((PlainDataModel) view.getModel()).setEntryCurrentRowIndex("treeentryentity", 3);
        MftOrderSelectLotMain.showPageLotMainfileList(plugin, view, view.getModel(), "treeentryentity");
        FormShowParameter shown = view.forms.get(0);
        assertEquals("mpdm_selectlot", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("lot", shown.getCustomParams().get("lotidfield"));
        assertEquals("treeentryentity.batchno", shown.getCustomParams().get("lotnumField"));
        assertTrue(((String) shown.getCustomParams().get("filter")).contains("L4"));
        // The close callback goes back to the calling plugin, so it can receive the chosen lot.
        assertEquals(plugin, shown.getCloseCallBack().getPlugin());
    }

    @Test
    public void storedLotsOfTheBatchNosAreSetOnEntriesWithLotMaterial() {
        configureLotMainFile();
        DynamicObject lot1 = save("bd_lot", "number", "L1", "material", material);
        save("bd_lot", "number", "L3", "material", material);
        DynamicObject lot9 = save("bd_lot", "number", "L9", "material", material);

        // Reloading from the store gives the order as saved, with state from the database.
        DynamicObject order = MemoryStore.load("pom_mftorder", order().getPkValue());
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order}, "save", "treeentryentity");
        List<DynamicObject> rows = order.getDynamicObjectCollection("treeentryentity");
        assertEquals(lot1.getPkValue(), rows.get(0).getDynamicObject("lot").getPkValue());
        assertNull(rows.get(1).get("lot")); // no batch no
        assertNull(rows.get(2).get("lot")); // no material
        // Row 3 has material and number L4, but no lot of that number exists, so it stays empty.
        assertNull(rows.get(3).get("lot")); // no lot of that number

        // a changed batch no is matched as it stands, not as stored
        rows.get(0).set("batchno", "L9");
        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order}, "save", "treeentryentity");
        // The unsaved edit to L9 is used, not the stored L1.
        assertEquals(lot9.getPkValue(), rows.get(0).getDynamicObject("lot").getPkValue());
    }

    /** A new order (not saved) whose one row has the lot material and the batch no. */
    private DynamicObject newOrder(String billno, String batchNo) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", billno);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("seq", 1);
        row.set("materielinv", save("bd_materialinventoryinfo", "enablelot", true, "masterid", material));
        row.set("batchno", batchNo);
        return order;
    }

    @Test
    public void everyNewBillIsMatchedNotOnlyTheFirst() {
        configureLotMainFile();
        DynamicObject lot1 = save("bd_lot", "number", "L1", "material", material);
        DynamicObject lot2 = save("bd_lot", "number", "L2", "material", material);
        DynamicObject first = newOrder("MO-1", "L1");
        DynamicObject second = newOrder("MO-2", "L2");
        // The orders are new, not read from the database, which is the case that must still match
        // every bill.
        assertFalse(first.getDataEntityState().getFromDatabase());

        MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {first, second}, "save", "treeentryentity");
        // Each bill gets the lot of its own batch number: L1 for the first and L2 for the second.
        assertEquals(lot1.getPkValue(), first.getDynamicObjectCollection("treeentryentity").get(0).getLong("lot"));
        assertEquals(lot2.getPkValue(), second.getDynamicObjectCollection("treeentryentity").get(0).getLong("lot"));
    }

    @Test
    public void lotOfAnotherMaterialIsAnErrorNamingTheRows() {
        configureLotMainFile();
        DynamicObject other = save("bd_material");
        // Lots L1 and L4 exist only for a different material, so both lot-enabled rows with those
        // numbers fail.
        save("bd_lot", "number", "L1", "material", other);
        save("bd_lot", "number", "L4", "material", other);
        try {
            MftOrderSelectLotMain.matchBillLotId(new DynamicObject[] {order()}, "save", "treeentryentity");
            fail();
        } catch (KDBizException expected) {
            // Rows are named 1-based: rows 0 and 3 appear as [1, 4], after the bill number and
            // entry name.
            assertTrue(expected.getMessage(), expected.getMessage().contains("MO-1treeentryentity第[1, 4]行."));
        }
    }
}
