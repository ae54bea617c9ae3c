/*
 * Tests how ManufstockPropertyChangeUtils recalculates a production stock row when its scrap,
 * material, over-issue control, warehouse or use ratio changes. Each test starts from an emptied
 * in-memory store and a one-row pom_mftstock bill, wrapped in a PlainDataModel and a
 * PlainFormView. The view records the tips and enabled flags that the tests inspect. Each call
 * passes the changed row index, the selected row index, the view and model, and a fresh PageCache.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.PlainFormView;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManufstockPropertyChangeUtilsTest {
    /**
     * Created again in setUp before every test, so no test sees rows or values changed by another.
     */
    private PlainDataModel model;
    private PlainFormView view;

    @Before
    public void setUp() {
        // Emptying the store keeps base data saved by an earlier test from being found by this
        // test's lookups.
        MemoryStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("materialid", save("bd_materialmftinfo", "number", "C1"));
        // With a unit precision of 2, the expected quantities such as 21.85 keep two decimals.
        entry.set("materialunitid", save("bd_measureunits", "precision", 2, "precisionaccount", "1"));
        entry.set("transactiontypeid", save("mpdm_transactout", "isconsiderloss", true));
        entry.set("qtytype", "A");
        entry.set("useratio", new BigDecimal("100"));
        entry.set("baseqty", BigDecimal.TEN);
        entry.set("qtynumerator", new BigDecimal("2"));
        entry.set("qtydenominator", BigDecimal.ONE);
        // A standard quantity of 20 fits base quantity 10 times numerator 2 over denominator 1.
        entry.set("standqty", new BigDecimal("20"));
        entry.set("fixscrap", BigDecimal.ONE);
        entry.set("scraprate", BigDecimal.ZERO);
        entry.set("wastagerateformula", "B");
        // The upper limit 10 and lower limit 5 are read as percentages: demand 23 gives 25.3 and
        // 21.85 in the scrap test.
        entry.set("issinhighlimit", BigDecimal.TEN);
        entry.set("issinlowlimit", new BigDecimal("5"));
        entry.set("iscannegative", false);
        entry.set("isjumplevel", false);
        model = new PlainDataModel(bill);
        view = new PlainFormView(model);
    }

    private BigDecimal qty(String key) {
        // Reads the row-0 value as a BigDecimal; the tests compare with compareTo, so scale does
        // not matter.
        return (BigDecimal) model.getValue(key, 0);
    }

    private String plain(String key, int row) {
        // Stripping trailing zeros turns a value such as 44.00 into "44", so assertions can
        // compare plain strings.
        return ((BigDecimal) model.getValue(key, row)).stripTrailingZeros().toPlainString();
    }

    /** A new last row of the entry with the first row's values. */
    private DynamicObject addCopyOfFirstRow() {
        // Copies every value name of row 0, including its id, so callers set the fields that must
        // differ after the copy.
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        DynamicObject first = rows.get(0);
        DynamicObject row = rows.addNew();
        for (String field : first.valueNames()) {
            row.set(field, first.get(field));
        }
        return row;
    }

    @Test
    public void scrapRateChangeRecomputesDemandAndIssueLimits() {
        // The model already holds the new rate before changeScrap runs, as it would after the user
        // edits the cell.
        model.setValue("scraprate", new BigDecimal("0.1"), 0);
        ManufstockPropertyChangeUtils.changeScrap("scraprate", new BigDecimal("0.1"), 0, 0, view, model, new PageCache("stock"));

        // 损耗公式 B：标准用量 ×（1 + 损耗率）+ 固定损耗
        assertEquals(0, new BigDecimal("23").compareTo(qty("demandqty")));
        // 23 × (1 + 10%) = 25.3, from the upper issue limit of 10.
        assertEquals(0, new BigDecimal("25.3").compareTo(qty("extraratioqty")));
        // 23 × (1 − 5%) = 21.85, from the lower issue limit of 5.
        assertEquals(0, new BigDecimal("21.85").compareTo(qty("lackraitioqty")));
        // Nothing has been issued yet, so the unissued quantity equals the whole demand and the
        // sendable quantity equals the upper-limit quantity.
        assertEquals(0, new BigDecimal("23").compareTo(qty("unissueqty")));
        assertEquals(0, new BigDecimal("25.3").compareTo(qty("cansendqty")));
    }

    @Test
    public void quantityChangesNeedAUnitAndANonZeroDenominator() {
        // Without a base unit the change is refused: a tip is shown and the edited fixscrap value
        // is cleared to null.
        model.setValue("materialunitid", null, 0);
        ManufstockPropertyChangeUtils.changeScrap("fixscrap", new BigDecimal("3"), 0, 0, view, model, new PageCache("stock"));
        assertEquals("分录基本单位为空。", view.tips.get(0));
        assertNull(model.getValue("fixscrap", 0));

        try {
            // A zero denominator is rejected with a KDBizException instead of dividing.
            ManufstockPropertyChangeUtils.getStandQty(null, BigDecimal.ZERO, "qtydenominator", model, 0);
            fail();
        } catch (KDBizException e) {
            assertEquals("分母不能为零。", e.getMessage());
        }
    }

    @Test
    public void choosingABackflushMaterialOnARowWithoutTransactionTypeBackflushesAtStockIn() {
        // The org is set because the material change works in the context of the bill's
        // organisation, and the transaction type is cleared to reach the no-type case.
        model.setValue("org", save("bos_org", "number", "ORG1"));
        model.setValue("transactiontypeid", null, 0);
        // 新行上表单已有的默认值
        model.setValue("demandqty", new BigDecimal("20"), 0);
        model.setValue("cansendqty", BigDecimal.ZERO, 0);
        model.setValue("isbomextend", false, 0);
        DynamicObject unit = (DynamicObject) model.getValue("materialunitid", 0);
        // The master material reuses the row's unit as its base unit; its isbackflush value "B" is
        // expected to be copied onto the row.
        DynamicObject material = save("bd_materialmftinfo", "number", "C2", "isbackflush", "B",
            "isstockallot", false, "isbulkmaterial", false,
            "masterid", save("bd_material", "number", "C2", "baseunit", unit));
        model.setValue("materialid", material, 0);

        ManufstockPropertyChangeUtils.changeMaterial(material, 0, 0, model, view, new PageCache("stock"));

        // 倒冲物料、尚无事务类型：触发时机取默认的“入库时”，且可改
        assertEquals("B", model.getValue("isbackflush", 0));
        assertEquals("A", model.getValue("backflushtime", 0));
        // Enabled flags are keyed as field#row.
        assertTrue(view.enabled.get("backflushtime#0"));
    }

    @Test
    public void overIssueControlChangedOnAnotherRowRecomputesThatRowOnly() {
        // Row 0 keeps control "A" and quantities of 20. Row 1 is a copy with demand 40 and control
        // "B".
        model.setValue("demandqty", new BigDecimal("20"), 0);
        model.setValue("overissuecontrl", "A", 0);
        model.setValue("extraratioqty", new BigDecimal("20"), 0);
        model.setValue("lackraitioqty", new BigDecimal("20"), 0);
        DynamicObject other = addCopyOfFirstRow();
        other.set("demandqty", new BigDecimal("40"));
        other.set("overissuecontrl", "B");

        // 选中第 1 行时，把第 2 行的超发超供控制改为“控制”
        ManufstockPropertyChangeUtils.changeOverissueContrl("B", 1, 0, view, model, new PageCache("stock"));

        assertEquals("44", plain("extraratioqty", 1));
        assertEquals("38", plain("lackraitioqty", 1));
        assertEquals("44", plain("cansendqty", 1));
        // Row 0 keeps its control, limit and extra quantity of 20 rather than 22, which shows it
        // was not recalculated.
        assertEquals("A", model.getValue("overissuecontrl", 0));
        assertEquals("10", plain("issinhighlimit", 0));
        assertEquals("20", plain("extraratioqty", 0));
    }

    @Test
    public void warehouseChangeClearsTheLocationAndOpensItOnlyForLocationWarehouses() {
        model.setValue("location", save("bd_location", "number", "L1"), 0);
        // A warehouse that uses locations clears the old location and enables the field. One that
        // does not disables it.
        ManufstockPropertyChangeUtils.changeWarehouse(save("bd_warehouse", "isopenlocation", true), 0, model, view);
        assertNull(model.getValue("location", 0));
        assertTrue(view.enabled.get("location#0"));

        ManufstockPropertyChangeUtils.changeWarehouse(save("bd_warehouse", "isopenlocation", false), 0, model, view);
        assertFalse(view.enabled.get("location#0"));
    }

    @Test
    public void replaceRatiosOverOneHundredSetTheParentRatioToZero() {
        DynamicObject plan = save("mpdm_replaceplan", "number", "RP");
        DynamicObjectCollection rows = model.getEntryEntity("entryentity");
        DynamicObject parent = rows.get(0);
        // The parent gets id 1. Each copy overwrites the copied id with 2 or 3 and points back
        // through pid 1, with priorities 1 and 2.
        parent.set("id", 1L);
        for (int i = 1; i <= 2; i++) {
            DynamicObject child = addCopyOfFirstRow();
            child.set("id", 1L + i);
            child.set("pid", 1L);
            child.set("priority", i);
            child.set("useratio", new BigDecimal(i == 1 ? "60" : "70"));
        }
        for (DynamicObject row : rows) {
            // Every row shares the same replace plan and target bill id 9, so all three belong to
            // one replacement group.
            row.set("replaceplan", plan);
            row.set("targetbillid", 9L);
        }
        parent.set("pid", 0L);
        parent.set("priority", 0);

        // The ratio change comes from the last child, both as changed row and as selected row. Its
        // ratios 60 + 70 = 130 exceed 100.
        ManufstockPropertyChangeUtils.changeUseratio(2, 2, model, view, new PageCache("stock"));

        // 替代用量比例之和 130 超过 100：父项比例为 0，其标准用量随之为 0
        assertEquals(BigDecimal.ZERO, qty("useratio"));
        assertEquals(0, BigDecimal.ZERO.compareTo(qty("standqty")));
    }
}
