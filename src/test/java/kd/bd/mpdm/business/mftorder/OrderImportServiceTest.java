/*
 * Tests OrderImportService's two static entry points on JSON rows shaped like imported order
 * bills. initImportDataMethod fills derived fields into the rows in place, and
 * validateBeforeImport returns one message per failed check joined together, or an empty string
 * when all pass. setUp seeds organization ORG1, unit PCS, bill type MO-STD as default for
 * pom_mftorder and transaction type T1. Two tests run a validation before a later call to show
 * that results from one row don't carry over to the next.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.MemoryStore;

public class OrderImportServiceTest {

    private DynamicObject org;
    private DynamicObject pcs;

    /** A saved object with the number (and name) and the given field/value pairs. */
    private static DynamicObject numbered(String entity, String number, Object... fieldValues) {
        return save(entity, ArrayUtils.addAll(new Object[] {"number", number, "name", number}, fieldValues));
    }

    /**
     * Import rows refer to base data by number only, so each reference is an object holding just
     * that number.
     */
    private static JSONObject ref(String number) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        return ref;
    }

    /**
     * Every material gets ORG1 and base unit PCS; only a main product gets a manufacturing-info
     * record marked main product and not suspended, and M2 without one is rejected as out of
     * range.
     */
    private DynamicObject material(String number, boolean mainProduct) {
        DynamicObject material = numbered("bd_material", number, "createorg", org, "baseunit", pcs);
        if (mainProduct) {
            save("bd_materialmftinfo", "masterid", material, "createorg", org, "ismainproduct", "1", "suspend", "0");
        }
        return material;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = numbered("bos_org", "ORG1");
        pcs = numbered("bd_measureunits", "PCS", "precision", 0);
        // Marked default for pom_mftorder, which the first test expects filled in when a row has
        // no bill type.
        numbered("bos_billtype", "MO-STD", "billformid", "pom_mftorder", "isdefault", true);
        numbered("mpdm_transactproduct", "T1", "transactiontype", save("mpdm_transacttype", "domain", "3"),
            "isinnerprocess", false, "shutdowncontrol", "1", "createorg", org);
    }

    /**
     * A null argument still stores the key with a null value, so tests call remove when the key
     * must be absent.
     */
    private static JSONObject row(String billstatus, String billType, String type, JSONObject... entries) {
        JSONObject row = new JSONObject();
        row.put("billstatus", billstatus);
        row.put("org", ref("ORG1"));
        row.put("billtype", ref(billType));
        row.put("transactiontype", ref(type));
        JSONArray rows = new JSONArray();
        // The cast makes addAll add each entry as its own element.
        Collections.addAll(rows, (Object[]) entries);
        row.put("treeentryentity", rows);
        return row;
    }

    private static JSONObject entry(String productType, String material, String unit, int qty) {
        JSONObject entry = new JSONObject();
        entry.put("producttype", productType);
        entry.put("material", ref(material));
        entry.put("unit", ref(unit));
        entry.put("qty", new BigDecimal(qty));
        return entry;
    }

    @Test
    public void importedRowsGetEntryIdsStatusesBaseQuantitiesAndTheDefaultBillType() {
        DynamicObject box = numbered("bd_measureunits", "BOX", "precision", 0);
        // BOX maps to 12 PCS for M1 (numerator 12 over denominator 1), so 10 BOX must give base
        // quantity 120 in PCS.
        DynamicObject material = material("M1", true);
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "baseunit", pcs,
            "numerator", new BigDecimal(12), "denominator", BigDecimal.ONE);
        // The first entry, type "C", is the main one; the "A" entry is expected to get its pid set
        // to the main entry's generated id and M1 as its master material.
        JSONObject row = row(null, null, "T1", entry("C", "M1", "BOX", 10), entry("A", "M1", "PCS", 2));
        row.remove("billtype");
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");

        OrderImportService.initImportDataMethod(Collections.singletonList(row), new BillModel("pom_mftorder"), option);

        JSONArray rows = row.getJSONArray("treeentryentity");
        long mainId = rows.getJSONObject(0).getLongValue("id");
        assertEquals(mainId, rows.getJSONObject(1).getLongValue("pid"));
        // The main entry's plan status is expected to be filled with "A" while the row itself has
        // no status.
        assertEquals("A", rows.getJSONObject(0).getString("planstatus"));
        assertEquals(0, new BigDecimal(120).compareTo(rows.getJSONObject(0).getBigDecimal("baseqty")));
        assertEquals("PCS", rows.getJSONObject(0).getJSONObject("baseunit").getString("number"));
        assertEquals("MO-STD", ((JSONObject) row.get("billtype")).getString("number"));
        assertEquals("M1", rows.getJSONObject(1).getJSONObject("materielmasterid").getString("number"));
    }

    @Test
    public void aCleanRowPassesTheChecksAndEveryFailedCheckIsReported() {
        material("M1", true);
        // Status A, bill type MO-STD, T1 and a main-product material in its base unit pass every
        // check.
        assertEquals("", OrderImportService.validateBeforeImport(row("A", "MO-STD", "T1", entry("C", "M1", "PCS", 1)), "pom_mftorder"));

        material("M2", false);
        // M2 is no main product, BOX has no conversion for M2, and a location is given without a
        // warehouse.
        JSONObject bad = entry("C", "M2", "BOX", 1);
        bad.put("location", ref("L1"));

        String message = OrderImportService.validateBeforeImport(row("C", "OTHER", "T9", bad), "pom_mftorder");

        // Messages follow a fixed order, one per check: status, bill type, transaction type,
        // material, unit, then location.
        assertEquals("只允许导入暂存状态的单据。只允许导入单据类型为“生产工单”的单据。生产事务类型不在可选范围内。"
            + "物料（M2）不在可选范围内。计量单位[BOX]在物料[M2]上找不到匹配关系。请先录入仓库，再录入仓位（L1）。", message);
    }

    @Test
    public void outsourcedOrdersTakeTheOrganizationsPurchaseOrgEvenAfterAProductionOrderWasChecked() {
        org.set("fispurchase", true);
        // ORG1 is now a purchasing organization and is saved again.
        save(org);
        material("M1", true);
        // A pom_mftorder row is validated first; the om_mftorder import afterwards must still take
        // ORG1 as the entry's purchase organization.
        OrderImportService.validateBeforeImport(row("A", "MO-STD", "T1", entry("C", "M1", "PCS", 1)), "pom_mftorder");
        JSONObject row = row(null, null, "T1", entry("C", "M1", "PCS", 1));
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");

        OrderImportService.initImportDataMethod(Collections.singletonList(row), new BillModel("om_mftorder"), option);

        assertEquals("ORG1", row.getJSONArray("treeentryentity").getJSONObject(0).getJSONObject("purorg").getString("number"));
    }

    @Test
    public void aRowWithoutTransactionTypeIsNotCheckedAgainstThePreviousRowsType() {
        // T3 differs from T1 only in shutdowncontrol "3".
        numbered("mpdm_transactproduct", "T3", "transactiontype", save("mpdm_transacttype", "domain", "3"),
            "isinnerprocess", false, "shutdowncontrol", "3", "createorg", org);
        DynamicObject suspended = numbered("bd_material", "M1", "createorg", org, "baseunit", pcs);
        save("bd_materialmftinfo", "masterid", suspended, "createorg", org, "ismainproduct", "1", "suspend", "1");
        // Under T3 the suspended M1 is the only failure; T3 itself passes.
        assertEquals("物料（M1）不在可选范围内。",
            OrderImportService.validateBeforeImport(row("A", "MO-STD", "T3", entry("C", "M1", "PCS", 1)), "pom_mftorder"));
        JSONObject row = row("A", "MO-STD", null, entry("C", "M1", "PCS", 1));
        row.remove("transactiontype");

        // Without a transaction type only that message appears, so the material check does not
        // reuse T3 from the previous call.
        assertEquals("生产事务类型不在可选范围内。", OrderImportService.validateBeforeImport(row, "pom_mftorder"));
    }
}
