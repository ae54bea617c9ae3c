package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

public class OrderSplitTechnicsHelperTest {
    private DynamicObject pcs;
    private DynamicObject box;
    private DynamicObject material;

    @Before
    public void setUp() {
        MemoryStore.clear();
        pcs = save("bd_measureunits", "number", "PCS", "precision", 0, "precisionaccount", "1");
        box = save("bd_measureunits", "number", "BOX", "precision", 0, "precisionaccount", "1");
        material = save("bd_material", "number", "M1", "baseunit", pcs);
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "baseunit", pcs,
            "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);
    }

    private DynamicObject opr(DynamicObject tech, String status, String parent) {
        DynamicObject row = tech.getDynamicObjectCollection("oprentryentity").addNew();
        row.set("oprstatus", status);
        row.set("oprparent", parent);
        row.set("headunit", box);
        row.set("oprunit", pcs);
        row.set("headqty", new BigDecimal("10"));
        row.set("operationqty", new BigDecimal("20"));
        return row;
    }

    @Test
    public void splitOrderGetsAProcessPlanOfItsOwnOpenOperations() {
        DynamicObject org = save("bos_org", "number", "ORG");
        DynamicObject version = save("pdm_mftbomversion", "name", "V2");
        DynamicObject bom = save("pdm_mftbom", "number", "BOM1", "version", version);
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("org", org);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("qty", new BigDecimal("4"));
        entry.set("baseqty", new BigDecimal("48"));
        entry.set("materielmasterid", material);
        entry.set("bomid", bom);
        entry.set("planbegintime", new Date(1000L));
        entry.set("planendtime", new Date(9000L));
        save(order);
        DynamicObject f7 = save("pom_mftorder_f7", "id", entry.getPkValue());

        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        DynamicObject open = opr(tech, "B", "10");
        DynamicObject act = open.getDynamicObjectCollection("actsubentryentity").addNew();
        act.set("actstandardformula", save("mpdm_processformula", "formula", "(oprproductionqty * 2) + setup"));
        act.set("setup", new BigDecimal("3"));
        opr(tech, "F", "20");
        tech.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "10");
        tech.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "20");
        tech.getDynamicObjectCollection("billhead_lk").addNew().set("billhead_lk_sid", 1L);

        DynamicObject made = OrderSplitTechnicsHelper.createOrderSpiltTechnicsBill(tech, entry, order,
            Collections.singletonMap(entry.getPkValue(), f7));
        assertSame(tech, made);
        assertTrue(made.getString("billno").startsWith("sfc_manftech"));
        assertEquals(material.getPkValue(), made.getDynamicObject("material").getPkValue());
        assertEquals("V2", made.getString("bomversion"));
        assertSame(f7, made.get("mftentryseq"));
        assertEquals(1, made.getDynamicObjectCollection("oprentryentity").size());
        assertEquals("A", open.getString("oprstatus"));
        assertEquals(0, new BigDecimal("8").compareTo(open.getBigDecimal("operationqty")));
        assertEquals(0, new BigDecimal("11").compareTo(act.getBigDecimal("actqty")));
        assertEquals(1, made.getDynamicObjectCollection("proentryentity").size());
        assertEquals(new Date(9000L), made.getDynamicObjectCollection("proentryentity").get(0).getDate("processplanendtime"));
        DynamicObject link = made.getDynamicObjectCollection("billhead_lk").get(0);
        assertEquals(1, made.getDynamicObjectCollection("billhead_lk").size());
        assertEquals(entry.getPkValue(), link.get("billhead_lk_sid"));
        assertEquals(ConvertMetaServiceHelper.loadTableDefine("pom_mftorder", "treeentryentity").getTableId(),
            link.get("billhead_lk_stableid"));
    }

    @Test
    public void sourcePlanAddsUpSplitQuantityOnlyForAuditedOrders() {
        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        tech.set("material", material);
        tech.set("baseunit", pcs);
        DynamicObject open = opr(tech, "B", "10");
        open.set("oprtotalsplitbaseqty", new BigDecimal("12"));
        DynamicObject closed = opr(tech, "G", "10");
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("qty", new BigDecimal("5"));
        entry.set("baseqty", new BigDecimal("60"));
        DynamicObject oldOrder = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        oldOrder.set("billstatus", "C");

        OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(tech, entry, oldOrder, new BigDecimal("24"));
        assertEquals(0, new BigDecimal("5").compareTo(tech.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("5").compareTo(open.getBigDecimal("oprproductionqty")));
        assertEquals(0, new BigDecimal("10").compareTo(open.getBigDecimal("operationqty")));
        // 12 + 24 个 = 3 箱，按 工序数量/表头数量 = 10/5 折为 6
        assertEquals(0, new BigDecimal("36").compareTo(open.getBigDecimal("oprtotalsplitbaseqty")));
        assertEquals(0, new BigDecimal("6").compareTo(open.getBigDecimal("oprtotalsplitqty")));
        assertEquals(0, closed.getBigDecimal("oprproductionqty").signum());

        oldOrder.set("billstatus", "A");
        OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(tech, entry, oldOrder, new BigDecimal("24"));
        assertEquals(0, new BigDecimal("36").compareTo(open.getBigDecimal("oprtotalsplitbaseqty")));
    }
}
