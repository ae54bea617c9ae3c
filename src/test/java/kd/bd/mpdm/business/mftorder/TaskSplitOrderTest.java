/*
 * Runs TaskSplitOrder with OmSplitTaskImpl against outsourcing orders ("om_mftorder") in the
 * in-memory store. It checks both the bills written and the per-row result the task leaves in the
 * page cache. setUp saves one audited order with one open entry of 10 whose pushed and split
 * totals are zero. splitRow builds rows of the split form, runTask runs them and asserts that the
 * task reached 100 with no exception, and message reads each row's result. The tests cover a plain
 * split, quantity already pushed to purchase, a failed row that must not hold quantity, limit
 * recalculation, and co-product entries that fail or are capped.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.auditedOrder;
import static kd.bd.mpdm.business.TestData.openEntry;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskSplitOrderTest {
    /**
     * Source order, reloaded from the store in each setUp.
     */
    private DynamicObject order;
    /**
     * The source order's first entry: main product, quantity 10.
     */
    private DynamicObject entry;

    @Before
    public void setUp() {
        MemoryStore.clear();
        DynamicObject unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        DynamicObject type = save("mpdm_transactproduct", "number", "OM", "versionreq", false, "isprocedure", false);
        DynamicObject master = save("bd_material", "number", "M1");
        order = auditedOrder("om_mftorder", "OM-1", save("bos_org", "number", "ORG1"), type);
        entry = openEntry(order, master, unit, 10);
        // With pushed and split totals at zero, all 10 are separable;
        // quantityPushedToPurchaseCannotBeSplitOff raises purpushqty to change that.
        entry.set("purpushqty", BigDecimal.ZERO);
        entry.set("totalsplitqty", BigDecimal.ZERO);
        entry.set("totalsplitbaseqty", BigDecimal.ZERO);
        save(order);
    }

    /** 委外拆单界面的一行拆分分录：拆分类型 splitType（O 委外）、拆分数量 splitQty */
    private DynamicObject splitRow(DynamicObject srcEntry, int seq, int splitQty, String splitType) {
        // Only the row is used; the "om_ordersplit" bill holding it is never saved.
        DynamicObject split = BusinessDataServiceHelper.newDynamicObject("om_ordersplit")
            .getDynamicObjectCollection("spittreeentryentity").addNew();
        split.set("seq", seq);
        // The source entry's key here, together with seq, forms the cache key that message reads.
        split.set("splitmftorderentryid", srcEntry.getPkValue());
        split.set("splittype", splitType);
        split.set("splitqty", BigDecimal.valueOf(splitQty));
        split.set("splitbaseqty", BigDecimal.valueOf(splitQty));
        split.set("splitunit", srcEntry.getDynamicObject("unit"));
        // The split row takes the source order's own transaction type.
        split.set("splittransactiontype", order.getDynamicObject("transactiontype"));
        return split;
    }

    /** 任务在后台执行这些拆分分录 */
    private void runTask(String pageId, DynamicObject... rows) {
        // run() executes the task on the current thread, so the cache and store are final when it
        // returns.
        new TaskSplitOrder(RequestContext.get(), pageId, Arrays.asList(rows), new OmSplitTaskImpl()).run();
        PageCache cache = new PageCache(pageId);
        // The exception text doubles as the assertion message, so a failure shows why the task
        // stopped.
        assertNull(cache.get("opexception"), cache.get("opexception"));
        // A progress value of "100" shows the task ran through to its end.
        assertEquals("100", cache.get("opProgressPro"));
    }

    /** 页面上这行拆分分录的结果 */
    private static String message(String pageId, DynamicObject row) {
        // The key is "SOR:<source entry id>@seq:<row seq>", so two rows of the same entry get
        // separate results as long as their seq values differ.
        return new PageCache(pageId).get("SOR:" + row.getString("splitmftorderentryid") + "@seq:" + row.getInt("seq"));
    }

    /** 委外拆单界面的一行拆分分录，由任务在后台执行 */
    private String runSplit(int splitQty) {
        DynamicObject split = splitRow(entry, 1, splitQty, "O");
        // A page id per quantity keeps the caches of different calls apart.
        String pageId = "om-split-" + splitQty;
        runTask(pageId, split);
        return message(pageId, split);
    }

    private BigDecimal sourceQty() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "om_mftorder");
        // stripTrailingZeros lets 6.00 equal new BigDecimal("6") under assertEquals, which also
        // compares scale.
        return source.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty").stripTrailingZeros();
    }

    private DynamicObject[] newOrders() {
        // Any order other than the source must have been created by the split.
        return BusinessDataServiceHelper.load("om_mftorder", "treeentryentity.qty",
            new QFilter[] {new QFilter("id", "!=", order.getPkValue())});
    }

    @Test
    public void outsourcingSplitTaskMakesANewOrderAndReportsItOnThePage() {
        String message = runSplit(4);

        assertTrue(message, message.contains("生成成功"));
        // The source keeps 10 - 4 = 6.
        assertEquals(new BigDecimal("6"), sourceQty());
        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        assertEquals(new BigDecimal("4"),
            newOrders[0].getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty").stripTrailingZeros());
    }

    @Test
    public void quantityPushedToPurchaseCannotBeSplitOff() {
        // 7 of the 10 are already pushed to purchase, which leaves 3 to split, fewer than the 4
        // asked for.
        entry.set("purpushqty", BigDecimal.valueOf(7));
        save(order);

        String message = runSplit(4);

        assertTrue(message, message.contains("拆分数量不满足可拆分数量"));
        // 10 with trailing zeros stripped becomes 1E+1, which does not equal TEN, so the scale is
        // set back to 0.
        assertEquals(BigDecimal.TEN, sourceQty().setScale(0));
        assertEquals(0, newOrders().length);
    }

    /** 数值相等（不计小数位数） */
    private static void assertDecimal(int expected, DynamicObject obj, String field) {
        BigDecimal actual = obj.getBigDecimal(field);
        // compareTo ignores scale, and the message names the field and the value it actually had.
        assertEquals(field + " was " + actual, 0, BigDecimal.valueOf(expected).compareTo(actual));
    }

    private DynamicObjectCollection sourceEntries() {
        return BusinessDataServiceHelper.loadSingle(order.getPkValue(), "om_mftorder")
            .getDynamicObjectCollection("treeentryentity");
    }

    private static DynamicObject entryById(DynamicObjectCollection entries, Object id) {
        // Entries are matched by primary key rather than by position after the reload.
        for (DynamicObject e : entries) {
            if (e.getPkValue().equals(id)) {
                return e;
            }
        }
        throw new AssertionError("no entry " + id);
    }

    /** 源工单上新的一行分录：物料 materialNumber、数量 qty，尚未下推或拆分 */
    private DynamicObject newSourceEntry(String materialNumber, int qty) {
        // openEntry from TestData adds an entry with this material, unit and quantity to the
        // source order; the totals are then zeroed as in setUp.
        DynamicObject added = openEntry(order, save("bd_material", "number", materialNumber), entry.getDynamicObject("unit"), qty);
        added.set("purpushqty", BigDecimal.ZERO);
        added.set("totalsplitqty", BigDecimal.ZERO);
        added.set("totalsplitbaseqty", BigDecimal.ZERO);
        save(order);
        return added;
    }

    /** 源工单上主产品分录 entry 的联产品分录（pid 指向主产品分录），排在主产品分录之后 */
    private DynamicObject coProductOfTheEntry(int qty) {
        DynamicObject coProduct = newSourceEntry("CO" + qty, qty);
        // Product type "A" with pid set to the main entry's key ties this row to entry as its
        // co-product.
        coProduct.set("producttype", "A");
        coProduct.set("pid", entry.getPkValue());
        save(order);
        return coProduct;
    }

    /** 源工单上另一行主产品分录 */
    private DynamicObject otherMainEntry(int qty) {
        return newSourceEntry("M" + qty, qty);
    }

    @Test
    public void aRowThatAlreadyFailedLeavesTheSeparableQuantityToALaterRowOfTheSameEntry() {
        // 第 1 行没选拆分类型：下推不符合条件，已失败；不应占用源分录 10 件中的 6 件
        DynamicObject failed = splitRow(entry, 1, 6, "");
        DynamicObject valid = splitRow(entry, 2, 6, "O");

        runTask("om-split-failed-then-valid", failed, valid);

        String failedMessage = message("om-split-failed-then-valid", failed);
        assertTrue(failedMessage, failedMessage.contains("执行下推时不符合条件"));
        String validMessage = message("om-split-failed-then-valid", valid);
        assertTrue(validMessage, validMessage.contains("生成成功"));
        // Only row 2's 6 leave the source: 10 - 6 = 4.
        assertEquals(new BigDecimal("4"), sourceQty());
        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        assertDecimal(6, newOrders[0].getDynamicObjectCollection("treeentryentity").get(0), "qty");
    }

    @Test
    public void reportAndReceiptLimitsOfAUnitOfPrecisionZeroTakeTheExactRate() {
        // A unit of precision 0, so any inexact limit would be rounded to whole units.
        DynamicObject wholeUnit = save("bd_measureunits", "number", "SET", "precision", 0, "precisionaccount", "1");
        entry.set("unit", wholeUnit);
        entry.set("baseunit", wholeUnit);
        entry.set("qty", BigDecimal.valueOf(120));
        entry.set("baseqty", BigDecimal.valueOf(120));
        // Report rates of 5% and receipt limits of 10% on both sides.
        entry.set("repmaxrate", BigDecimal.valueOf(5));
        entry.set("repminrate", BigDecimal.valueOf(5));
        entry.set("rcvinhighlimit", BigDecimal.valueOf(10));
        entry.set("rcvinlowlimit", BigDecimal.valueOf(10));
        save(order);

        runTask("om-split-limits", splitRow(entry, 1, 20, "O"));

        // 新工单 20 件：汇报上/下限 20*(1±5%)=21/19，入库上/下限 20*(1±10%)=22/18
        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        DynamicObject newEntry = newOrders[0].getDynamicObjectCollection("treeentryentity").get(0);
        assertDecimal(20, newEntry, "qty");
        assertDecimal(21, newEntry, "repmaxqty");
        assertDecimal(19, newEntry, "repminqty");
        assertDecimal(22, newEntry, "inwarmax");
        assertDecimal(18, newEntry, "inwarmin");
        // 源工单余 100 件：105/95，110/90
        DynamicObject source = sourceEntries().get(0);
        assertDecimal(100, source, "qty");
        assertDecimal(105, source, "repmaxqty");
        assertDecimal(95, source, "repminqty");
        assertDecimal(110, source, "inwarmax");
        assertDecimal(90, source, "inwarmin");
    }

    /** 主产品分录 entry 的拆分在其后的联产品分录上失败，同单另一主产品分录拆分成功后存盘的源工单 */
    private void aFailureOnTheCoProductLeavesTheSourceBillWhole(String pageId, String expectedError) {
        // A second main entry of 8 from which 3 are split, leaving 5.
        DynamicObject other = otherMainEntry(8);
        // This row splits 4 of entry's 10; the co-product the caller set up makes it fail.
        DynamicObject failing = splitRow(entry, 1, 4, "O");
        DynamicObject succeeding = splitRow(other, 2, 3, "O");

        // The failing row runs first, and the other row's success causes the source bill to be
        // saved afterwards.
        runTask(pageId, failing, succeeding);

        String failedMessage = message(pageId, failing);
        assertTrue(failedMessage, failedMessage.contains(expectedError));
        String okMessage = message(pageId, succeeding);
        assertTrue(okMessage, okMessage.contains("生成成功"));
        DynamicObjectCollection entries = sourceEntries();
        DynamicObject main = entryById(entries, entry.getPkValue());
        // The main entry must keep 10 in both units and zero split totals, even though the bill
        // was saved for the other entry.
        assertDecimal(10, main, "qty");
        assertDecimal(10, main, "baseqty");
        assertDecimal(0, main, "totalsplitqty");
        assertDecimal(0, main, "totalsplitbaseqty");
        DynamicObject otherAfter = entryById(entries, other.getPkValue());
        assertDecimal(5, otherAfter, "qty");
        assertDecimal(3, otherAfter, "totalsplitqty");
        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        DynamicObjectCollection newEntries = newOrders[0].getDynamicObjectCollection("treeentryentity");
        // The new order holds only the other entry's 3; nothing comes from the failed main entry
        // or its co-product.
        assertEquals(1, newEntries.size());
        assertDecimal(3, newEntries.get(0), "qty");
    }

    @Test
    public void aCoProductOverItsReportLimitLeavesTheMainEntryOfTheSavedSourceBillUnsplit() {
        // 联产品已汇报 12 件，超过其 10 件的汇报上限（控制汇报数量）
        DynamicObject coProduct = coProductOfTheEntry(10);
        coProduct.set("rptqty", BigDecimal.valueOf(12));
        // isconreportqty turns on report-quantity control for the co-product.
        coProduct.set("isconreportqty", true);
        save(order);

        aFailureOnTheCoProductLeavesTheSourceBillWhole("om-split-co-report", "汇报上限数量不能小于下推汇报数量");
    }

    @Test
    public void aCoProductOverItsReceiptLimitLeavesTheMainEntryOfTheSavedSourceBillUnsplit() {
        // 联产品已入库 12 件，超过其 10 件的入库上限（控制入库数量）
        DynamicObject coProduct = coProductOfTheEntry(10);
        coProduct.set("stockqty", BigDecimal.valueOf(12));
        // iscontrolqty turns on receipt-quantity control for the co-product.
        coProduct.set("iscontrolqty", true);
        save(order);

        aFailureOnTheCoProductLeavesTheSourceBillWhole("om-split-co-stock", "入库上限基本数量不能小于下推入库基本数量");
    }

    @Test
    public void theCoProductSplitOffIsLimitedByItsUnstockedQuantity() {
        // 联产品 10 件已入库 8 件：主产品拆出 4 件时，联产品按比例应拆 4 件，但只剩 2 件未入库
        DynamicObject coProduct = coProductOfTheEntry(10);
        coProduct.set("stockqty", BigDecimal.valueOf(8));
        save(order);

        runTask("om-split-co-stocked", splitRow(entry, 1, 4, "O"));

        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        DynamicObject newCoProduct = null;
        // Picks the new order's co-product by product type "A"; if there were several, the last
        // one would win.
        for (DynamicObject e : newOrders[0].getDynamicObjectCollection("treeentryentity")) {
            if ("A".equals(e.getString("producttype"))) {
                newCoProduct = e;
            }
        }
        assertTrue("the new order has no co-product entry", newCoProduct != null);
        // 2 is the co-product's unstocked 10 - 8, which is below the 4 a proportional split would
        // give.
        assertDecimal(2, newCoProduct, "qty");
        DynamicObjectCollection entries = sourceEntries();
        assertDecimal(6, entryById(entries, entry.getPkValue()), "qty");
        // The source keeps 10 - 4 = 6 of the main product and 10 - 2 = 8 of the co-product.
        assertDecimal(8, entryById(entries, coProduct.getPkValue()), "qty");
    }
}
