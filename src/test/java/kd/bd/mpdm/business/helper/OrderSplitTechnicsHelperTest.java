/*
 * Tests OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill, which brings a process route's
 * operation rows in line with a split order row. Quantities are converted between the piece base
 * unit and the box head unit. The running split total grows only for an order in status "C". Setup
 * saves a material with base unit PCS and a multi-unit entry where one BOX holds 12 PCS.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
        // Numerator 12 over denominator 1: 1 BOX = 12 PCS, so 36 PCS converts to 3 BOX.
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "baseunit", pcs,
            "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);
    }

    /**
     * Adds an operation row with the given status and parent, head unit BOX, operation unit PCS,
     * head quantity 10 and operation quantity 20.
     */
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
    public void sourcePlanAddsUpSplitQuantityOnlyForAuditedOrders() {
        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        tech.set("material", material);
        tech.set("baseunit", pcs);
        DynamicObject open = opr(tech, "B", "10");
        open.set("oprtotalsplitbaseqty", new BigDecimal("12"));
        // A status-"G" operation is expected to receive no production quantity, unlike the
        // status-"B" one.
        DynamicObject closed = opr(tech, "G", "10");
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder")
            .getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("qty", new BigDecimal("5"));
        entry.set("baseqty", new BigDecimal("60"));
        DynamicObject oldOrder = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        oldOrder.set("billstatus", "C");

        // Passes 24 as the base quantity being split. The old order's status "C" decides whether
        // the running split total grows.
        OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(tech, entry, oldOrder, new BigDecimal("24"));
        assertEquals(0, new BigDecimal("5").compareTo(tech.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("5").compareTo(open.getBigDecimal("oprproductionqty")));
        // The operation quantity is rescaled to the new head quantity: 20 / 10 × 5 = 10.
        assertEquals(0, new BigDecimal("10").compareTo(open.getBigDecimal("operationqty")));
        // 12 + 24 个 = 3 箱，按 工序数量/表头数量 = 10/5 折为 6
        assertEquals(0, new BigDecimal("36").compareTo(open.getBigDecimal("oprtotalsplitbaseqty")));
        assertEquals(0, new BigDecimal("6").compareTo(open.getBigDecimal("oprtotalsplitqty")));
        assertEquals(0, closed.getBigDecimal("oprproductionqty").signum());

        // Rerunning with status "A" leaves the split base total at 36, so the 24 is not added a
        // second time.
        oldOrder.set("billstatus", "A");
        OrderSplitTechnicsHelper.updateOrderSpiltTechnicsBill(tech, entry, oldOrder, new BigDecimal("24"));
        assertEquals(0, new BigDecimal("36").compareTo(open.getBigDecimal("oprtotalsplitbaseqty")));
    }
}
