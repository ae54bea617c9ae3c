/*
 * Tests static helpers of OrderAutoSetDefaultValueService on "pom_mftorder" bills built in memory
 * and never saved. The helpers generate co-product entries from the BOM, assign the quality org
 * and inspection flag, and set receipt and report limits. order() gives every entry main-product
 * type, base quantity 10, the same entry id and a fixed BOM expansion time, and it stores the
 * material's production info, not the material itself, in the entry's material field. In the limit
 * tests, querymftmaterials runs on the bill first and its result is passed to the assign method.
 */
package kd.bd.mpdm.business.mftorder.validate;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderAutoSetDefaultValueServiceTest {
    private DynamicObject unit;

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The unit has precision 2 and serves as both the production unit and the base unit of
        // each material.
        unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
    }

    /** 物料生产信息及其物料 */
    private DynamicObject mftMaterial(String number, boolean jointProduct) {
        // Saves the material, then its production info pointing back at it through masterid; the
        // info is what is returned.
        DynamicObject material = save("bd_material", "number", number, "baseunit", unit);
        return save("bd_materialmftinfo", "masterid", material, "mftunit", unit, "isjointproduct", jointProduct);
    }

    private static DynamicObject order(DynamicObject org, DynamicObject... mftMaterials) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("org", org);
        for (DynamicObject mft : mftMaterials) {
            DynamicObject entry = bill.getDynamicObjectCollection("treeentryentity").addNew();
            // Every entry gets id 9001, and the generated co-product is expected to carry it as
            // pid.
            entry.set("id", 9001L);
            entry.set("producttype", "C");
            entry.set("material", mft);
            entry.set("baseqty", BigDecimal.TEN);
            // The BOM expansion time picks which co-product rows apply: it falls inside the first
            // row's validity window and after the second row's end.
            entry.set("expendbomtime", Timestamp.valueOf("2025-06-01 00:00:00"));
        }
        return bill;
    }

    @Test
    public void coProductEntriesAreGeneratedFromTheBomWithinTheirValidDates() {
        DynamicObject main = mftMaterial("MAIN", false);
        DynamicObject coProduct = mftMaterial("CO", true);
        DynamicObject expired = mftMaterial("OLD", true);
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        bom.set("iscoproduct", true);
        Object[][] rows = {{coProduct, "10720", "2020-01-01", "2030-01-01"}, {expired, "10730", "2020-01-01", "2024-01-01"}};
        for (Object[] row : rows) {
            DynamicObject cop = bom.getDynamicObjectCollection("copentry").addNew();
            cop.set("copentrymaterial", row[0]);
            cop.set("copentrytype", row[1]);
            // Each co-product row gives 0.333 per unit of main product.
            cop.set("copentryqty", new BigDecimal("0.333"));
            cop.set("copentryvaliddate", Timestamp.valueOf(row[2] + " 00:00:00"));
            cop.set("copentryinvaliddate", Timestamp.valueOf(row[3] + " 00:00:00"));
        }
        save(bom);
        // No org is needed for BOM generation.
        DynamicObject bill = order(null, main);
        bill.getDynamicObjectCollection("treeentryentity").get(0).set("bomid", bom);

        // The second argument is passed as null.
        OrderAutoSetDefaultValueService.autoGenEntryByBom(new DynamicObject[] {bill}, null);

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        // Only the row still valid at the expansion time is added, so the bill ends with the main
        // entry plus one co-product.
        assertEquals(2, entries.size());
        DynamicObject generated = entries.get(1);
        assertEquals("A", generated.getString("producttype"));
        assertEquals(9001L, generated.getLong("pid"));
        // The generated entry takes seq 2, right after the main entry.
        assertEquals(2, generated.getInt("seq"));
        assertEquals(coProduct.getPkValue(), generated.getDynamicObject("material").getPkValue());
        // 0.333 × 10，按基本单位精度 2 位四舍五入
        assertEquals(new BigDecimal("3.33"), generated.getBigDecimal("baseqty"));
        assertEquals(new BigDecimal("3.33"), generated.getBigDecimal("qty"));
    }

    @Test
    public void qualityOrgComesFromTheRelatedQcOrgAndMarksInspectedMaterials() {
        DynamicObject qcOrg = save("bos_org", "number", "QC", "fisqc", true);
        DynamicObject mftOrg = save("bos_org", "number", "MFT", "fisqc", false);
        // A relation row links the manufacturing org to the org flagged fisqc; the quality org is
        // expected to be reached through it.
        save("bos_org_orgrelation", "fromorg", mftOrg, "toorg", qcOrg, "fromviewtype", "04", "toviewtype", "06");
        DynamicObject inspected = mftMaterial("INSP", false);
        DynamicObject free = mftMaterial("FREE", false);
        // Only the INSP material has inspection info under the QC org, with productinspect true.
        save("bd_materialinspectinfo", "createorg", qcOrg, "masterid", inspected.get("masterid"), "productinspect", true);
        DynamicObject bill = order(mftOrg, inspected, free);

        OrderAutoSetDefaultValueService.assignQualityOrg(new DynamicObject[] {bill});

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        assertEquals(qcOrg.getPkValue(), entries.get(0).getDynamicObject("qualityorg").getPkValue());
        // INSP is marked for inspection and FREE, which has no inspection info, is not.
        assertTrue(entries.get(0).getBoolean("isinspection"));
        assertFalse(entries.get(1).getBoolean("isinspection"));
    }

    @Test
    public void inStockLimitsFollowTheMaterialOnlyWhenControlled() {
        DynamicObject controlled = mftMaterial("LIM", false);
        // The material controls receipt limits, with 10% upward and 5% downward.
        controlled.set("isstoragelimit", true);
        controlled.set("rcvinhighlimit", new BigDecimal("10"));
        controlled.set("rcvinlowlimit", new BigDecimal("5"));
        save(controlled);
        DynamicObject bill = order(null, controlled, mftMaterial("FREE", false));
        for (DynamicObject entry : bill.getDynamicObjectCollection("treeentryentity")) {
            // The base unit's precision 2 sets the result scale: 10 × 1.10 = 11.00 and 10 × 0.95 =
            // 9.50.
            entry.set("baseunit", unit);
        }

        OrderAutoSetDefaultValueService.assignIndeptQty(new DynamicObject[] {bill},
            OrderAutoSetDefaultValueService.querymftmaterials(new DynamicObject[] {bill}));

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        assertEquals(new BigDecimal("11.00"), entries.get(0).getBigDecimal("inwarmax"));
        assertEquals(new BigDecimal("9.50"), entries.get(0).getBigDecimal("inwarmin"));
        // The uncontrolled material is expected to keep its base quantity of 10, unscaled.
        assertEquals(BigDecimal.TEN, entries.get(1).getBigDecimal("inwarmax"));
    }

    @Test
    public void reportLimitsTakeTheExactRateAndRoundTheQuantityToTheUnitPrecision() {
        // A unit of precision 0, so report limits are rounded to whole units.
        DynamicObject wholeUnit = save("bd_measureunits", "number", "EA", "precision", 0, "precisionaccount", "1");
        DynamicObject limited = mftMaterial("RPT", false);
        limited.set("isreportlimit", true);
        limited.set("rpthighlimit", new BigDecimal("5"));
        limited.set("rptlowlimit", new BigDecimal("5"));
        save(limited);
        // The same material is used twice so both entries get the same 5% limits and differ only
        // in quantity.
        DynamicObject bill = order(null, limited, limited);
        String[] qtys = {"100", "33"};
        for (int i = 0; i < qtys.length; i++) {
            DynamicObject entry = bill.getDynamicObjectCollection("treeentryentity").get(i);
            entry.set("unit", wholeUnit);
            entry.set("qty", new BigDecimal(qtys[i]));
        }

        OrderAutoSetDefaultValueService.assignRptQty(new DynamicObject[] {bill},
            OrderAutoSetDefaultValueService.querymftmaterials(new DynamicObject[] {bill}));

        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        // 100 ± 5%
        assertEquals(new BigDecimal("105"), entries.get(0).getBigDecimal("repmaxqty"));
        assertEquals(new BigDecimal("95"), entries.get(0).getBigDecimal("repminqty"));
        // 34.65 and 31.35, rounded half up to whole units
        assertEquals(new BigDecimal("35"), entries.get(1).getBigDecimal("repmaxqty"));
        assertEquals(new BigDecimal("31"), entries.get(1).getBigDecimal("repminqty"));
        // The material's rate is copied onto the entry, and isconreportqty is switched on.
        assertEquals(new BigDecimal("5"), entries.get(0).getBigDecimal("repmaxrate"));
        assertTrue(entries.get(0).getBoolean("isconreportqty"));
    }
}
