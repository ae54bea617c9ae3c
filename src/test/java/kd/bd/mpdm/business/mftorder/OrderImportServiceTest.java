package kd.bd.mpdm.business.mftorder;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderImportServiceTest {

    private DynamicObject org;
    private DynamicObject pcs;

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static DynamicObject numbered(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", number);
        return obj;
    }

    private static JSONObject ref(String number) {
        JSONObject ref = new JSONObject();
        ref.put("number", number);
        return ref;
    }

    private DynamicObject material(String number, boolean mainProduct) {
        DynamicObject material = numbered("bd_material", number);
        material.set("createorg", org);
        material.set("baseunit", pcs);
        save(material);
        if (mainProduct) {
            DynamicObject mft = BusinessDataServiceHelper.newDynamicObject("bd_materialmftinfo");
            mft.set("masterid", material);
            mft.set("createorg", org);
            mft.set("ismainproduct", "1");
            mft.set("suspend", "0");
            save(mft);
        }
        return material;
    }

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save(numbered("bos_org", "ORG1"));
        pcs = numbered("bd_measureunits", "PCS");
        pcs.set("precision", 0);
        save(pcs);
        DynamicObject billType = numbered("bos_billtype", "MO-STD");
        billType.set("billformid", "pom_mftorder");
        billType.set("isdefault", true);
        save(billType);
        DynamicObject kind = BusinessDataServiceHelper.newDynamicObject("mpdm_transacttype");
        kind.set("domain", "3");
        save(kind);
        DynamicObject type = numbered("mpdm_transactproduct", "T1");
        type.set("transactiontype", kind);
        type.set("isinnerprocess", false);
        type.set("shutdowncontrol", "1");
        type.set("createorg", org);
        save(type);
    }

    private static JSONObject row(String billstatus, String billType, String type, JSONObject... entries) {
        JSONObject row = new JSONObject();
        row.put("billstatus", billstatus);
        row.put("org", ref("ORG1"));
        row.put("billtype", ref(billType));
        row.put("transactiontype", ref(type));
        JSONArray rows = new JSONArray();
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
        DynamicObject box = numbered("bd_measureunits", "BOX");
        box.set("precision", 0);
        save(box);
        DynamicObject material = material("M1", true);
        DynamicObject conv = BusinessDataServiceHelper.newDynamicObject("bd_multimeasureunit");
        conv.set("materialid", material);
        conv.set("measureunitid", box);
        conv.set("baseunit", pcs);
        conv.set("numerator", new BigDecimal(12));
        conv.set("denominator", BigDecimal.ONE);
        save(conv);
        JSONObject row = row(null, null, "T1", entry("C", "M1", "BOX", 10), entry("A", "M1", "PCS", 2));
        row.remove("billtype");
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", "new");

        OrderImportService.initImportDataMethod(Collections.singletonList(row), new BillModel("pom_mftorder"), option);

        JSONArray rows = row.getJSONArray("treeentryentity");
        long mainId = rows.getJSONObject(0).getLongValue("id");
        assertEquals(mainId, rows.getJSONObject(1).getLongValue("pid"));
        assertEquals("A", rows.getJSONObject(0).getString("planstatus"));
        assertEquals(0, new BigDecimal(120).compareTo(rows.getJSONObject(0).getBigDecimal("baseqty")));
        assertEquals("PCS", rows.getJSONObject(0).getJSONObject("baseunit").getString("number"));
        assertEquals("MO-STD", ((JSONObject) row.get("billtype")).getString("number"));
        assertEquals("M1", rows.getJSONObject(1).getJSONObject("materielmasterid").getString("number"));
    }

    @Test
    public void aCleanRowPassesTheChecks() {
        material("M1", true);

        assertEquals("", OrderImportService.validateBeforeImport(row("A", "MO-STD", "T1", entry("C", "M1", "PCS", 1)), "pom_mftorder"));
    }

    @Test
    public void everyFailedCheckIsReported() {
        material("M2", false);
        JSONObject bad = entry("C", "M2", "BOX", 1);
        bad.put("location", ref("L1"));

        String message = OrderImportService.validateBeforeImport(row("C", "OTHER", "T9", bad), "pom_mftorder");

        assertEquals("只允许导入暂存状态的单据。只允许导入单据类型为“生产工单”的单据。生产事务类型不在可选范围内。"
            + "物料（M2）不在可选范围内。计量单位[BOX]在物料[M2]上找不到匹配关系。请先录入仓库，再录入仓位（L1）。", message);
    }
}
