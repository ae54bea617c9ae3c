/*
 * Tests the OrderSplitValidateService checks that decide whether a manufacturing order entry may
 * be split. The first test flips bill, entry and product-type statuses on an unsaved bill, where
 * an empty message means the check passed. The second computes separable base quantity from
 * reported, stocked, operation and transfer quantities. The third saves routes, change bills,
 * change stock bills and split logs to the in-memory store and checks which entry ids each query
 * returns.
 */
package kd.bd.mpdm.business.mftorder.validate;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderSplitValidateServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Builds an unsaved bill with one entry (id 11). Its statuses pass the bill, entry and
     * product-type checks, but plan status "C" fails the plan check.
     */
    private static DynamicObject order(String billStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("billstatus", billStatus);
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("id", 11L);
        row.set("seq", 1);
        row.set("bizstatus", "A");
        row.set("taskstatus", "A");
        row.set("planstatus", "C");
        row.set("producttype", "C");
        return bill;
    }

    @Test
    public void billEntryPlanAndProductTypeBlockTheSplit() {
        DynamicObject bill = order("C");
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("", OrderSplitValidateService.checkOrderBillStatus(bill));
        assertEquals("", OrderSplitValidateService.checkOrderEntrysStatus(row));
        assertEquals("", OrderSplitValidateService.checkOrderEntryProductType(row));
        // The plan check takes the entry twice; plan status "C" yields a message containing "已下达".
        assertTrue(OrderSplitValidateService.checkOrderPlanStatus(bill, row, row).contains("已下达"));

        // Bill status "D" turns the bill check into a message containing "已作废".
        bill.set("billstatus", "D");
        assertTrue(OrderSplitValidateService.checkOrderBillStatus(bill).contains("已作废"));
        row.set("taskstatus", "D");
        assertTrue(OrderSplitValidateService.checkOrderEntrysStatus(row).contains("完工"));
        // With taskstatus still "D", the message must now mention the business status.
        row.set("bizstatus", "B");
        assertTrue(OrderSplitValidateService.checkOrderEntrysStatus(row).contains("业务状态"));
        // Product type "A" is refused as a co- or by-product.
        row.set("producttype", "A");
        assertTrue(OrderSplitValidateService.checkOrderEntryProductType(row).contains("联副产品"));
    }

    @Test
    public void separableQuantityTakesTheLargestDoneQuantityOfLiveOperations() {
        DynamicObject pcs = save("bd_measureunits", "number", "PCS", "precision", 0, "precisionaccount", "1");
        DynamicObject box = save("bd_measureunits", "number", "BOX", "precision", 0, "precisionaccount", "1");
        DynamicObject material = save("bd_material", "number", "M1", "baseunit", pcs);
        // One BOX is 12 PCS, through numerator 12 over denominator 1.
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "baseunit", pcs,
            "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);
        DynamicObject bill = order("C");
        // isprocedure true sends calSeparableBaseQty down the operation-based path.
        DynamicObject transType = save("mpdm_transactproduct", "isprocedure", true);
        bill.set("transactiontype", transType);
        DynamicObject row = bill.getDynamicObjectCollection("treeentryentity").get(0);
        row.set("material", save("bd_materialmftinfo", "masterid", material));
        row.set("unit", box);
        row.set("baseunit", pcs);
        row.set("baseqty", new BigDecimal("60"));
        // rptqty is in the entry unit BOX, so 2 boxes count as 24 base PCS, while stockqty 10 is
        // taken as it stands.
        row.set("rptqty", new BigDecimal("2"));
        row.set("stockqty", new BigDecimal("10"));

        DynamicObject tech = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        DynamicObject live = tech.getDynamicObjectCollection("oprentryentity").addNew();
        live.set("id", 21L);
        // The live operation has 20 pushed to report and 15 transferred out; its id 21 keys the
        // transfer map.
        live.set("oprstatus", "D");
        live.set("pushreportbaseqty", new BigDecimal("20"));
        live.set("oprtotaloutbaseqty", new BigDecimal("15"));
        DynamicObject closed = tech.getDynamicObjectCollection("oprentryentity").addNew();
        // The "F" operation's 59 is left out; otherwise 60 - 59 = 1 would be separable.
        closed.set("oprstatus", "F");
        closed.set("pushreportbaseqty", new BigDecimal("59"));
        Map<Long, BigDecimal> transfer = new HashMap<>();
        transfer.put(21L, new BigDecimal("16"));

        // 60 - max(2 箱 = 24, 10, 20, 16 + 15)
        assertEquals(0, new BigDecimal("29").compareTo(
            OrderSplitValidateService.calSeparableBaseQty(transType, row, transfer, tech)));
        // 29 are separable, so this check reports no error.
        assertEquals("", OrderSplitValidateService.checkOrderEntryQtyNew(row, bill, transfer, tech, "拆分"));
        // Transfer 45 plus 15 out makes 60, which leaves 0 separable, so the message reports
        // 可拆分数量不足.
        transfer.put(21L, new BigDecimal("45"));
        assertTrue(OrderSplitValidateService.checkOrderEntryQtyNew(row, bill, transfer, tech, "拆分")
            .contains("可拆分数量不足"));

        // 非工序：min(60 - 24, 60 - 10)
        transType.set("isprocedure", false);
        assertEquals(0, new BigDecimal("36").compareTo(
            OrderSplitValidateService.calSeparableBaseQty(transType, row, transfer, tech)));
    }

    @Test
    public void pushedRoutesAndUnauditedChangeBillsAreFoundInTheStore() {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.getDynamicObjectCollection("treeentryentity").addNew();
        order.getDynamicObjectCollection("treeentryentity").addNew();
        save(order);
        // The entries are loaded through "pom_mftorder_f7" to serve as the route's mftentryseq
        // reference.
        DynamicObject entryA = MemoryStore.load("pom_mftorder_f7", order.getDynamicObjectCollection("treeentryentity").get(0).getPkValue());
        DynamicObject entryB = MemoryStore.load("pom_mftorder_f7", order.getDynamicObjectCollection("treeentryentity").get(1).getPkValue());
        DynamicObject techA = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        techA.set("mftentryseq", entryA);
        // techA holds an "F" operation and a "B" operation flagged oprinvalid, while techB holds
        // "F" and "C". Only idA is expected back, so techB's "C" operation keeps entry B from
        // being found.
        techA.getDynamicObjectCollection("oprentryentity").addNew().set("oprstatus", "F");
        DynamicObject invalid = techA.getDynamicObjectCollection("oprentryentity").addNew();
        invalid.set("oprstatus", "B");
        invalid.set("oprinvalid", true);
        DynamicObject techB = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        techB.set("mftentryseq", entryB);
        techB.getDynamicObjectCollection("oprentryentity").addNew().set("oprstatus", "F");
        techB.getDynamicObjectCollection("oprentryentity").addNew().set("oprstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {techA, techB});
        Long idA = (Long) entryA.getPkValue();
        Long idB = (Long) entryB.getPkValue();

        assertEquals(Collections.singleton(idA), OrderSplitValidateService.queryPushedManftechMftentryPkvalus(
            "pom_mftorder", new HashSet<>(Arrays.asList(idA, idB))));

        DynamicObject xorder = BusinessDataServiceHelper.newDynamicObject("pom_xmftorder");
        // A change bill with status "B" points at entry A; the "C" one points at entry B, and only
        // idA is expected back.
        xorder.set("billstatus", "B");
        xorder.getDynamicObjectCollection("treeentryentity").addNew().set("srcbillentryid", idA);
        DynamicObject audited = BusinessDataServiceHelper.newDynamicObject("pom_xmftorder");
        audited.set("billstatus", "C");
        audited.getDynamicObjectCollection("treeentryentity").addNew().set("srcbillentryid", idB);
        SaveServiceHelper.save(new DynamicObject[] {xorder, audited});
        // A change stock bill with status "A" for entry B, the only id the stock query should
        // return.
        save("pom_xmftstock", "billstatus", "A", "orderentryid", idB);
        // A split log for entry B with order status "A": filtering on "A" finds it, and filtering
        // on "C" finds nothing.
        save("pom_mftorder_splitlog", "orderentryid", idB, "orderstatus", "A");

        assertEquals(Collections.singleton(idA),
            OrderSplitValidateService.queryUnAuditXmftorderBill(Arrays.asList(idA, idB)));
        assertEquals(Collections.singleton(idB),
            OrderSplitValidateService.queryUnAuditXmftstockBill(Arrays.asList(idA, idB)));
        assertEquals(Collections.singleton(idB),
            OrderSplitValidateService.querySplitBillInSplitLogs(Arrays.asList(idA, idB), Arrays.asList("A")));
        assertTrue(OrderSplitValidateService.querySplitBillInSplitLogs(Arrays.asList(idA, idB), Arrays.asList("C")).isEmpty());
    }
}
