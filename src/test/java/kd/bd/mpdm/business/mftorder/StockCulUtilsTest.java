/*
 * Checks that StockCulUtils.generateStockByOrderMps builds the stock bill of an order split off
 * another order from the new order's own BOM. setUp fills the in-memory store with an old order of
 * 6, a new order of 4 on the same BOM, and a stock bill for the old order's entry with one
 * component row (20 demanded, 5 issued). The only test moves the new order to a different BOM
 * before splitting, so the expected component and quantity can only come from that BOM.
 * splitFromPlan builds the lookup maps the utility takes, keyed by entry primary keys, and stockOf
 * then finds the single stock bill that points at an order's entry.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.componentRow;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class StockCulUtilsTest {

    /**
     * Transaction type saved with stockmaterials "A" and versionreq true, shared by both orders.
     */
    private DynamicObject type;
    private DynamicObject unit;
    private DynamicObject bom;
    private DynamicObject oldOrder;
    private DynamicObject newOrder;
    private DynamicObject oldStock;

    /**
     * Each order built here has exactly one entry, so index 0 is its only product row.
     */
    private static DynamicObject entry(DynamicObject order) {
        return order.getDynamicObjectCollection("treeentryentity").get(0);
    }

    /**
     * Saves a main-product ("C") order whose qty and baseqty hold the same value.
     */
    private DynamicObject order(String billno, int qty, DynamicObject orderBom) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", billno);
        order.set("transactiontype", type);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("producttype", "C");
        entry.set("qty", new BigDecimal(qty));
        entry.set("baseqty", new BigDecimal(qty));
        entry.set("bomid", orderBom);
        save(order);
        return order;
    }

    @Before
    public void setUp() {
        // Empties the in-memory store so bills from earlier tests cannot show up in the queries in
        // stockOf.
        MemoryStore.clear();
        type = save("mpdm_transactproduct", "stockmaterials", "A", "versionreq", true);
        unit = save("bd_measureunits", "precision", 2);
        bom = save("pdm_mftbom");
        DynamicObject org = save("bos_org");
        // the source order was split from 10 down to 6; the new order takes 4
        oldOrder = order("MO-1", 6, bom);
        newOrder = order("MO-2", 4, bom);
        oldStock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        oldStock.set("billstatus", "C");
        oldStock.set("org", org);
        oldStock.set("bomid", bom);
        oldStock.set("orderid", oldOrder.getPkValue().toString());
        // The entry reference is loaded through "pom_mftorder_f7" by the entry id, and stockOf
        // later filters stock bills on this same field.
        oldStock.set("orderentryid", MemoryStore.load("pom_mftorder_f7", entry(oldOrder).getLong("id")));
        // componentRow from TestData adds a component row of 20 in this unit to the stock bill.
        DynamicObject row = componentRow(oldStock, unit, new BigDecimal(20));
        row.set("demandqty", new BigDecimal(20));
        row.set("actissueqty", new BigDecimal(5));
        save(oldStock);
    }

    private void splitFromPlan() {
        Object oldEntryId = entry(oldOrder).getPkValue();
        // Only the old entry's key is marked as split; it also keys newEntries and oldOrders,
        // while newOrders is keyed by the new entry's key.
        Set<Object> oldEntries = new HashSet<>(Collections.singleton(oldEntryId));
        Map<Object, List<DynamicObject>> newEntries = new HashMap<>();
        newEntries.put(oldEntryId, Collections.singletonList(entry(newOrder)));
        Map<Object, DynamicObject> newOrders = new HashMap<>();
        newOrders.put(entry(newOrder).getPkValue(), newOrder);
        Map<Object, DynamicObject> oldOrders = new HashMap<>();
        oldOrders.put(oldEntryId, oldOrder);
        // The last argument is passed as an empty list.
        StockCulUtils.generateStockByOrderMps(oldEntries, newEntries, newOrders, oldOrders, new ArrayList<>());
    }

    private DynamicObject stockOf(DynamicObject order) {
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id",
            new QFilter("orderentryid", "=", entry(order).getLong("id")).toArray());
        // Exactly one stock bill must reference the entry, so both none and duplicates fail here.
        assertEquals(1, stocks.length);
        return stocks[0];
    }

    @Test
    public void aPlanSplitWithAnotherBomExpandsTheNewBom() {
        DynamicObject newBom = BusinessDataServiceHelper.newDynamicObject("pdm_mftbom");
        DynamicObject bomRow = newBom.getDynamicObjectCollection("entry").addNew();
        DynamicObject material = save("bd_material");
        bomRow.set("entrymaterialid", material);
        bomRow.set("entryunitid", unit);
        // Numerator 3 over denominator 1 gives 3 of the component per unit of product.
        bomRow.set("entryqtynumerator", new BigDecimal(3));
        bomRow.set("entryqtydenominator", BigDecimal.ONE);
        save(newBom);
        entry(newOrder).set("bomid", newBom);
        // Saved so that the utility, which works from stored data, sees the new BOM on the entry.
        save(newOrder);

        splitFromPlan();

        DynamicObjectCollection rows = stockOf(newOrder).getDynamicObjectCollection("stockentry");
        assertEquals(1, rows.size());
        assertEquals(material.getPkValue(), rows.get(0).getDynamicObject("materialid").getPkValue());
        // 12 is the new order's 4 times the new BOM's 3/1. compareTo ignores scale, so 12 and
        // 12.00 both pass.
        assertEquals(0, new BigDecimal("12").compareTo(rows.get(0).getBigDecimal("standqty")));
    }
}
