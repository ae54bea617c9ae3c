/*
 * Covers several small order helpers: task status from in-stock quantities, the batch-maintain
 * target entity, detecting whether a route exists, picked-set validation on order splits, and
 * preloading the material cache. Each test starts from an emptied in-memory store.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.helper.split.OrderSplitHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderHelpersTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds an unsaved pom_mftorder tree row whose completed in-stock quantity and planned base
     * quantity are the two arguments.
     */
    private static DynamicObject entry(int done, int planned) {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("pom_mftorder").getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("quainwaqty", BigDecimal.valueOf(done));
        entry.set("baseqty", BigDecimal.valueOf(planned));
        return entry;
    }

    @Test
    public void taskStatusFollowsCompletedInStockQuantities() {
        // 0 of 10 in stock gives "B", 4 of 10 gives "C" and 10 of 10 gives "D".
        assertEquals("B", InitBillHelper.getTaskStatus(entry(0, 10)));
        assertEquals("C", InitBillHelper.getTaskStatus(entry(4, 10)));
        assertEquals("D", InitBillHelper.getTaskStatus(entry(10, 10)));
    }

    @Test
    public void stockBatchMaintainTargetsProductionStock() {
        assertEquals("pom_mftstock", StockBatchUpdateUtil.getTargetEntityName("pom_stockbatchmaintain"));
        // Only the batch-maintain entity maps to a target; any other entity, such as the order
        // itself, gives null.
        assertNull(StockBatchUpdateUtil.getTargetEntityName("pom_mftorder"));
    }

    @Test
    public void routeExistsOnlyWhenTheRouteTableHoldsARow() {
        // Emptying t_pdm_route through the scm route makes isExistRoute false, and a single
        // inserted row turns it true.
        DB.execute(DBRoute.of("scm"), "delete from t_pdm_route");
        assertFalse(RouteHelper.isExistRoute());
        DB.execute(DBRoute.of("scm"), "insert into t_pdm_route (fid) values (?)", new Object[] {7L});
        assertTrue(RouteHelper.isExistRoute());
    }

    @Test
    public void pickedSetsAboveTheSplitQuantityAreReported() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        // The split row finds this order row because splitmftorderentryid 11 equals the row's id.
        row.set("id", 11L);
        row.set("qty", new BigDecimal("5"));
        // With 6 picked sets against a quantity of 5, the split row is reported, with a message
        // that names bill MO-1.
        row.set("pickingpairs", new BigDecimal("6"));
        DynamicObject split = BusinessDataServiceHelper.newDynamicObject("pom_ordersplit").getDynamicObjectCollection("entryentity").addNew();
        split.set("splitmftorderentryid", 11L);
        Map<DynamicObject, String> res = new HashMap<>();
        OrderSplitHelper.validPickingPaires(res, split, order);
        assertTrue(res.get(split).contains("MO-1"));
        // Equal picked sets and quantity (5 and 5) are not an excess, so nothing is reported.
        row.set("pickingpairs", new BigDecimal("5"));
        res.clear();
        OrderSplitHelper.validPickingPaires(res, split, order);
        assertTrue(res.isEmpty());
    }

    @Test
    public void materialsAndTheirUnitsArePreloaded() {
        DynamicObject material = save("bd_material");
        // There is no assertion; the test passes as long as preloading one saved material and then
        // an empty id set does not throw.
        MaterialMuConvHelper.setMaterialCacheLst(Collections.singleton((Long) material.getPkValue()));
        MaterialMuConvHelper.setMaterialCacheLst(Collections.emptySet());
    }
}
