package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.auditedOrder;
import static kd.bd.mpdm.business.TestData.openEntry;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.mftorder.splitmodel.OmSplitTaskImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaskSplitOrderTest {
    private DynamicObject order;
    private DynamicObject entry;

    @Before
    public void setUp() {
        MemoryStore.clear();
        DynamicObject unit = save("bd_measureunits", "number", "PCS", "precision", 2, "precisionaccount", "1");
        DynamicObject type = save("mpdm_transactproduct", "number", "OM", "versionreq", false, "isprocedure", false);
        DynamicObject master = save("bd_material", "number", "M1");
        order = auditedOrder("om_mftorder", "OM-1", save("bos_org", "number", "ORG1"), type);
        entry = openEntry(order, master, unit, 10);
        entry.set("purpushqty", BigDecimal.ZERO);
        entry.set("totalsplitqty", BigDecimal.ZERO);
        entry.set("totalsplitbaseqty", BigDecimal.ZERO);
        save(order);
    }

    /** 委外拆单界面的一行拆分分录，由任务在后台执行 */
    private String runSplit(int splitQty) {
        DynamicObject split = BusinessDataServiceHelper.newDynamicObject("om_ordersplit")
            .getDynamicObjectCollection("spittreeentryentity").addNew();
        split.set("seq", 1);
        split.set("splitmftorderentryid", entry.getPkValue());
        split.set("splittype", "O");
        split.set("splitqty", BigDecimal.valueOf(splitQty));
        split.set("splitbaseqty", BigDecimal.valueOf(splitQty));
        split.set("splitunit", entry.getDynamicObject("unit"));
        split.set("splittransactiontype", order.getDynamicObject("transactiontype"));
        String pageId = "om-split-" + splitQty;
        new TaskSplitOrder(RequestContext.get(), pageId, Collections.singletonList(split), new OmSplitTaskImpl()).run();
        PageCache cache = new PageCache(pageId);
        assertEquals("100", cache.get("opProgressPro"));
        return cache.get("SOR:" + entry.getPkValue() + "@seq:1");
    }

    private BigDecimal sourceQty() {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(order.getPkValue(), "om_mftorder");
        return source.getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty").stripTrailingZeros();
    }

    private DynamicObject[] newOrders() {
        return BusinessDataServiceHelper.load("om_mftorder", "treeentryentity.qty",
            new QFilter[] {new QFilter("id", "!=", order.getPkValue())});
    }

    @Test
    public void outsourcingSplitTaskMakesANewOrderAndReportsItOnThePage() {
        String message = runSplit(4);

        assertTrue(message, message.contains("生成成功"));
        assertEquals(new BigDecimal("6"), sourceQty());
        DynamicObject[] newOrders = newOrders();
        assertEquals(1, newOrders.length);
        assertEquals(new BigDecimal("4"),
            newOrders[0].getDynamicObjectCollection("treeentryentity").get(0).getBigDecimal("qty").stripTrailingZeros());
    }

    @Test
    public void quantityPushedToPurchaseCannotBeSplitOff() {
        entry.set("purpushqty", BigDecimal.valueOf(7));
        save(order);

        String message = runSplit(4);

        assertTrue(message, message.contains("拆分数量不满足可拆分数量"));
        assertEquals(BigDecimal.TEN, sourceQty().setScale(0));
        assertEquals(0, newOrders().length);
    }
}
