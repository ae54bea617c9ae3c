/*
 * Tests splitting audited manufacturing orders. splitMftOrderService takes a splitData array with
 * one row per source entry and split quantity, creates new orders for the split quantities, and
 * adjusts the source order, its process plans and its component lists. setUp saves an
 * organisation, a two-decimal piece unit and a transaction type with version and procedure
 * requirements off; individual tests turn these on before building the order. Helper methods build
 * an audited order with one entry per quantity, a process plan with one open and one finished
 * operation, and a component list needing two per piece. The plan and the component list link to
 * the entry through its pom_mftorder_f7 record.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.componentRow;
import static kd.bd.mpdm.business.TestData.openEntry;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.business.TestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderSpliteServiceTest {
    private DynamicObject org;
    private DynamicObject unit;
    private DynamicObject type;

    @Before
    public void setUp() {
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG1");
        // Precision 2 lets quantities keep decimals; the comparisons strip trailing zeros so that
        // 6.00 equals 6.
        unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        // Both flags start off; tests that need procedures or manufacturing versions set them and
        // save the type again before building the order.
        type = save("mpdm_transactproduct", "number", "T1", "versionreq", false, "isprocedure", false);
    }

    /** 已审核的生产工单，每个数量一行分录 */
    private DynamicObject auditedOrder(int... qtys) {
        // Each entry gets its own material, numbered M plus its quantity, so quantities within one
        // order must differ. Split totals start at zero and the yield rate at one.
        DynamicObject bill = TestData.auditedOrder("pom_mftorder", "MO-1", org, type);
        for (int qty : qtys) {
            DynamicObject entry = openEntry(bill, save("bd_material", "number", "M" + qty), unit, qty);
            entry.set("totalsplitqty", BigDecimal.ZERO);
            entry.set("totalsplitbaseqty", BigDecimal.ZERO);
            entry.set("yieldrate", BigDecimal.ONE);
        }
        save(bill);
        return bill;
    }

    /**
     * The split quantity and base quantity are both qty, which holds here because the entry unit
     * is the base unit; seq is the split row's sequence number.
     */
    private static JSONObject splitRow(DynamicObject entry, int seq, int qty) {
        JSONObject row = new JSONObject();
        row.put("splitmftorderentryid", entry.getPkValue());
        row.put("seq", seq);
        row.put("splitqty", BigDecimal.valueOf(qty));
        row.put("splitbaseqty", BigDecimal.valueOf(qty));
        row.put("splitauxptyqty", BigDecimal.ZERO);
        row.put("splitunit", entry.getDynamicObject("unit").getPkValue());
        row.put("splittype", "P");
        row.put("splitplanbegintime", new Date());
        return row;
    }

    private static JSONObject param(JSONObject... rows) {
        JSONArray splitData = new JSONArray();
        for (JSONObject row : rows) {
            splitData.add(row);
        }
        JSONObject param = new JSONObject();
        param.put("splitData", splitData);
        return param;
    }

    private static BigDecimal qty(DynamicObject entry) {
        // assertEquals on BigDecimal also compares scale, so trailing zeros are stripped to make
        // 6.00 match new BigDecimal("6").
        return entry.getBigDecimal("qty").stripTrailingZeros();
    }

    /** 拆分生成的工单（源工单之外的生产工单），按分录数量排序 */
    private static List<DynamicObject> newOrders(DynamicObject source) {
        // Each test builds only one order, so every other pom_mftorder in the store was made by
        // the split.
        List<DynamicObject> orders = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load("pom_mftorder",
            "billstatus,treeentryentity.qty", new QFilter[] {new QFilter("id", "!=", source.getPkValue())})));
        // Sorting by the first entry's quantity fixes the order of the results: a split of 3 comes
        // before a split of 4.
        orders.sort(Comparator.comparing(o -> qty(o.getDynamicObjectCollection("treeentryentity").get(0))));
        return orders;
    }

    /** 工单分录的工序计划：一道未完工序、一道已完工序 */
    private static DynamicObject processPlan(DynamicObject order, DynamicObject entry) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("sfc_manftech");
        plan.set("billno", "PP-" + entry.get("seq"));
        // The plan refers to the entry through the pom_mftorder_f7 record loaded by the entry's
        // id, not through the entry object itself.
        plan.set("mftentryseq", MemoryStore.load("pom_mftorder_f7", entry.getPkValue()));
        plan.set("manufactureorderid", order.getPkValue());
        plan.set("material", entry.get("materielmasterid"));
        plan.set("baseunit", entry.get("baseunit"));
        plan.set("qty", entry.get("qty"));
        plan.set("baseqty", entry.get("baseqty"));
        // Status B is the open operation and F the finished one; the test expects only the open
        // operation, at index 0, to take part in the split.
        for (String status : new String[] {"B", "F"}) {
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").addNew();
            opr.set("oprstatus", status);
            opr.set("oprparent", "10");
            opr.set("headunit", entry.get("unit"));
            opr.set("oprunit", entry.get("unit"));
            opr.set("headqty", entry.get("qty"));
            opr.set("operationqty", entry.get("qty"));
            opr.set("oprproductionqty", entry.get("qty"));
            opr.set("oprtotalsplitbaseqty", BigDecimal.ZERO);
        }
        // Process sequence 10 matches oprparent on both operations.
        plan.getDynamicObjectCollection("proentryentity").addNew().set("processseq", "10");
        return save(plan);
    }

    /** 工单分录的组件清单：每件用 2 个 */
    private DynamicObject componentList(DynamicObject order, DynamicObject entry) {
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        stock.set("billstatus", "C");
        stock.set("org", org);
        stock.set("orderid", order.getPkValue().toString());
        stock.set("orderentryid", MemoryStore.load("pom_mftorder_f7", entry.getPkValue()));
        // The standard quantity is twice the entry quantity, so an entry of 10 needs 20.
        componentRow(stock, unit, entry.getBigDecimal("qty").multiply(new BigDecimal(2)));
        return save(stock);
    }

    private static BigDecimal decimal(DynamicObject obj, String field) {
        return obj.getBigDecimal(field).stripTrailingZeros();
    }

    @Test
    public void splitOfAnAuditedOrderWithTwoEntriesMovesTheSplitQuantitiesToNewOrders() {
        // With procedures on, the test expects the process plans to be split along with the order.
        type.set("isprocedure", true);
        save(type);
        DynamicObject order = auditedOrder(10, 8);
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        // Only the first entry gets a component list, so only its split changes stock records.
        DynamicObject[] plans = {processPlan(order, entries.get(0)), processPlan(order, entries.get(1))};
        componentList(order, entries.get(0));

        // Splits 4 of 10 from the first entry and 3 of 8 from the second, which should give one
        // new order per split row.
        JSONObject result = OrderSpliteService.splitMftOrderService(
            param(splitRow(entries.get(0), 1, 4), splitRow(entries.get(1), 2, 3)));

        // The result has one detail item per split row.
        assertEquals(2, result.getJSONArray("detail").size());
        DynamicObjectCollection srcEntries = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity");
        // Source quantities drop to 10 − 4 = 6 and 8 − 3 = 5.
        assertEquals(new BigDecimal("6"), qty(srcEntries.get(0)));
        assertEquals(new BigDecimal("5"), qty(srcEntries.get(1)));
        // 已审核工单累计拆分数量，计划数量不变
        assertEquals(new BigDecimal("4"), decimal(srcEntries.get(0), "totalsplitqty"));
        assertEquals(new BigDecimal("3"), decimal(srcEntries.get(1), "totalsplitqty"));
        // newOrders sorts by quantity, so index 0 holds the split of 3 and index 1 the split of 4.
        List<DynamicObject> newOrders = newOrders(order);
        assertEquals(2, newOrders.size());
        DynamicObject newEntry3 = newOrders.get(0).getDynamicObjectCollection("treeentryentity").get(0);
        DynamicObject newEntry4 = newOrders.get(1).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(new BigDecimal("3"), qty(newEntry3));
        assertEquals(new BigDecimal("4"), qty(newEntry4));
        assertEquals("A", newOrders.get(1).getString("billstatus"));

        // 原工序计划：数量随源分录，未完工序累计拆分数量
        for (int i = 0; i < 2; i++) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(plans[i].getPkValue(), "sfc_manftech");
            DynamicObject opr = plan.getDynamicObjectCollection("oprentryentity").get(0);
            // Plan quantity follows the source entry (6 and 5), while the open operation's split
            // total records 4 and 3.
            assertEquals(new BigDecimal(i == 0 ? "6" : "5"), decimal(plan, "qty"));
            assertEquals(new BigDecimal(i == 0 ? "4" : "3"), decimal(opr, "oprtotalsplitbaseqty"));
        }
        // 新工序计划：每张新工单一张，只带未完工序，数量为拆分数量
        for (DynamicObject newEntry : new DynamicObject[] {newEntry3, newEntry4}) {
            // Each new entry should get exactly one process plan. That plan has no parent plan,
            // traces back to the new entry through billhead_lk, and holds only the open operation,
            // now in status A and sized to the split quantity.
            DynamicObject[] made = BusinessDataServiceHelper.load("sfc_manftech", "id",
                new QFilter("mftentryseq", "=", newEntry.getPkValue()).toArray());
            assertEquals(1, made.length);
            assertEquals("", made[0].getString("parentplanid"));
            assertEquals(newEntry.getPkValue(), made[0].getDynamicObjectCollection("billhead_lk").get(0).get("billhead_lk_sid"));
            DynamicObjectCollection oprs = made[0].getDynamicObjectCollection("oprentryentity");
            assertEquals(1, oprs.size());
            assertEquals("A", oprs.get(0).getString("oprstatus"));
            assertEquals(qty(newEntry), decimal(oprs.get(0), "oprproductionqty"));
        }
        // 组件清单：原清单按 6 件，新清单按 4 件
        DynamicObject[] stocks = BusinessDataServiceHelper.load("pom_mftstock", "id",
            new QFilter("orderentryid", "in", Arrays.asList(srcEntries.get(0).getPkValue(), newEntry4.getPkValue())).toArray());
        assertEquals(2, stocks.length);
        for (DynamicObject stock : stocks) {
            boolean old = stock.getDynamicObject("orderentryid").getPkValue().equals(srcEntries.get(0).getPkValue());
            // At two per piece, the source entry now at 6 needs 12 and the new entry at 4 needs 8.
            assertEquals(new BigDecimal(old ? "12" : "8"),
                decimal(stock.getDynamicObjectCollection("stockentry").get(0), "standqty"));
        }
    }

    @Test
    public void splitBeyondTheUnreportedQuantityFailsAndLeavesTheSourceAlone() {
        DynamicObject order = auditedOrder(10);
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").get(0);
        // With 7 of 10 already reported only 3 can still be split, so a split of 4 must fail.
        entry.set("rptqty", BigDecimal.valueOf(7));
        save(order);

        JSONObject result = OrderSpliteService.splitMftOrderService(param(splitRow(entry, 1, 4)));

        // Detail messages are keyed by the source entry id as a string.
        String message = result.getJSONArray("detail").getJSONObject(0).getString(entry.getPkValue().toString());
        assertTrue(message, message.contains("拆分数量不满足可拆分数量"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder");
        // setScale(0) turns the stripped quantity back into a scale-0 value that equals TEN
        // exactly, showing the source still holds 10.
        assertEquals(BigDecimal.TEN, qty(source.getDynamicObjectCollection("treeentryentity").get(0)).setScale(0));
        // No order besides the source exists, so the failed split created nothing.
        assertTrue(newOrders(order).isEmpty());
    }

    @Test
    public void newOrdersTakeTheLatestValidManuVersionWhenTheTypeRequiresOne() {
        // With versions required, new orders are expected to carry a manufacturing version.
        type.set("versionreq", true);
        save(type);
        DynamicObject order = auditedOrder(10, 8);
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        DynamicObject material = entries.get(0).getDynamicObject("material");
        // The first material gets two versions; the one with the later begin and audit time is
        // expected to be chosen.
        manuVersion(material, "2020-01-01");
        DynamicObject latest = manuVersion(material, "2024-01-01");

        OrderSpliteService.splitMftOrderService(param(splitRow(entries.get(0), 1, 4), splitRow(entries.get(1), 2, 3)));

        List<DynamicObject> newOrders = newOrders(order);
        // Index 1 is the split of 4 from the first entry, the only material that has versions.
        DynamicObject withVersion = newOrders.get(1).getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals(latest.getPkValue(), withVersion.getDynamicObject("manuversion").getPkValue());
        assertEquals(latest.getDynamicObject("processroute").getPkValue(), withVersion.getDynamicObject("processroute").getPkValue());
        // 第二行物料没有生产版本：版本及其带出的字段清空
        assertNull(newOrders.get(0).getDynamicObjectCollection("treeentryentity").get(0).get("manuversion"));
    }

    /**
     * Saves an audited, enabled version valid for quantities 1 to 100 from beginDate on. Each
     * version has its own route, numbered after the date, so the chosen route can be checked too.
     */
    private DynamicObject manuVersion(DynamicObject material, String beginDate) {
        return save("pdm_manuversion", "createorg", org, "status", "C", "enable", "1", "material", material,
            "beginqty", BigDecimal.ONE, "endqty", BigDecimal.valueOf(100),
            "begindate", Timestamp.valueOf(beginDate + " 00:00:00"), "enddate", Timestamp.valueOf("2099-12-31 00:00:00"),
            "audittime", Timestamp.valueOf(beginDate + " 08:00:00"), "processroute", save("pdm_route", "number", beginDate));
    }
}
