/*
 * Tests MftOrderSetWorkCenterHelper.setWorkCenter. Giving an order row a work centre looks up a
 * manufacturing version that matches the row's material and that centre, and whose BOM type the
 * order's transaction type allows. The version, its BOM and its route are then copied onto the
 * row. When the version has no scheduler, the scheduler comes from the material's manufacturing
 * info, and the same happens when no version is found.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftOrderSetWorkCenterHelperTest {
    private DynamicObject org;
    private DynamicObject mftMaterial;
    private DynamicObject bomType;
    private DynamicObject workCenter;
    private DynamicObject bom;
    private DynamicObject route;
    private DynamicObject person;

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG");
        person = save("bd_operator", "number", "P1");
        DynamicObject material = save("bd_material", "number", "M1");
        // The person on the material's manufacturing info is the fallback scheduler.
        mftMaterial = save("bd_materialmftinfo", "masterid", material, "person", person);
        bomType = save("pdm_bomtype", "number", "MFG");
        workCenter = save("mpdm_workcentre", "number", "WC1");
        bom = save("pdm_mftbom", "number", "BOM1", "createorg", org, "materialid", material, "type", bomType,
            "status", "C", "enable", "1");
        route = save("pdm_route", "number", "R1", "createorg", org, "status", "C", "processtype", "C", "enable", "1");
        // V1 is the only version: audited and enabled, for quantities 1 to 100, with a date range
        // from the epoch to far ahead so any current BOM date fits, tied to WC1, the MFG BOM and
        // the route, and with no person of its own.
        save("pdm_manuversion", "number", "V1", "createorg", org, "status", "C", "enable", "1", "material", mftMaterial,
            "beginqty", BigDecimal.ONE, "endqty", new BigDecimal("100"), "begindate", new Date(0L),
            "enddate", new Date(Long.MAX_VALUE / 2), "workcenter", workCenter, "bom", bom, "processroute", route);
    }

    /**
     * Builds an unsaved order with one main-product row of quantity 10 and a BOM date of now,
     * whose transaction type allows only the MFG BOM type.
     */
    private DynamicObject order() {
        DynamicObject transType = BusinessDataServiceHelper.newDynamicObject("mpdm_transactproduct");
        DynamicObject typeRow = transType.getDynamicObjectCollection("bomtypes").addNew();
        typeRow.set("fbasedataid", bomType);
        // The multi-select row gets both the base data object and its id field.
        typeRow.set("fbasedataid_id", bomType.getPkValue());
        save(transType);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("org", org);
        bill.set("transactiontype", transType);
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("material", mftMaterial);
        row.set("qty", new BigDecimal("10"));
        row.set("expendbomtime", new Date());
        row.set("producttype", "C");
        return bill;
    }

    @Test
    public void workCentreBringsItsManuVersionBomAndRoute() {
        DynamicObject bill = order();
        // Index 0 is the only row, and the helper writes straight into the bill's entry.
        new MftOrderSetWorkCenterHelper().setWorkCenter(bill, 0, workCenter);
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("V1", row.getDynamicObject("manuversion").getString("number"));
        assertEquals(bom.getPkValue(), row.getDynamicObject("bomid").getPkValue());
        assertEquals(route.getPkValue(), row.getDynamicObject("processroute").getPkValue());
        // 制造版本无计划员时取物料上的计划员
        assertEquals(person.getPkValue(), row.getDynamicObject("scheduler").getPkValue());
    }

    @Test
    public void otherWorkCentreOrBomTypeLeavesNoManuVersion() {
        DynamicObject bill = order();
        // WC2 has no version, so none is set, yet the scheduler still comes from the material.
        new MftOrderSetWorkCenterHelper().setWorkCenter(bill, 0, save("mpdm_workcentre", "number", "WC2"));
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        assertNull(row.get("manuversion"));
        assertEquals(person.getPkValue(), row.getDynamicObject("scheduler").getPkValue());

        bill = order();
        // Retyping the BOM to ENG, which the transaction type does not allow, keeps V1 from
        // matching even on WC1; a fresh order keeps the first call's results from carrying over.
        bom.set("type", save("pdm_bomtype", "number", "ENG"));
        save(bom);
        new MftOrderSetWorkCenterHelper().setWorkCenter(bill, 0, workCenter);
        assertNull(bill.getDynamicObjectCollection("treeentryentity").get(0).get("manuversion"));
    }
}
