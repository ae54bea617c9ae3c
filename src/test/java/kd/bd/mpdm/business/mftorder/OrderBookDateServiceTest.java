/*
 * Tests how OrderBookDateService sets book dates when order rows are closed or started. When the
 * event falls inside a closed cost period, the date moves to the day after the org's cost close.
 * It moves further still to a later book date of an audited picking bill. The date then flows to
 * co-products, change logs and split logs. The file also covers the single-row date check and the
 * dates given to change bill rows.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.day;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderBookDateServiceTest {

    private DynamicObject org;
    private DynamicObject order;
    private DynamicObject main;
    private DynamicObject coProduct;

    @Before
    public void setUp() {
        MemoryStore.clear();
        // The org is flagged as accounting, and its cost close records drive the dates below.
        org = save("bos_org", "fisaccounting", true);
        order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        order.set("org", org);
        main = order.getDynamicObjectCollection("treeentryentity").addNew();
        main.set("producttype", "C");
        main.set("closetime", day(5));
        main.set("startworktime", day(5));
        coProduct = order.getDynamicObjectCollection("treeentryentity").addNew();
        coProduct.set("producttype", "A");
        coProduct.set("closetime", day(5));
        // Saved twice because the co-product's pid needs the main row's id, which the first save
        // assigns.
        save(order);
        coProduct.set("pid", main.getLong("id"));
        save(order);
    }

    private void costClosedOn(Date closeDate) {
        save("cal_closeaccount", "org", org, "closedate", closeDate);
    }

    /**
     * Reads the row back from the store so the asserts see what the service wrote, not the
     * in-memory objects; returns null if no row has that id.
     */
    private DynamicObject loadEntry(DynamicObject entry) {
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(order.getPkValue(), "pom_mftorder")
            .getDynamicObjectCollection("treeentryentity")) {
            if (row.getLong("id") == entry.getLong("id")) {
                return row;
            }
        }
        return null;
    }

    private Set<Long> mainEntry() {
        return new HashSet<>(Collections.singleton(main.getLong("id")));
    }

    @Test
    public void closingWithinAClosedPeriodBooksOnTheDayAfterTheCostClose() {
        costClosedOn(day(10));

        // A close time on day 5 lies inside the period closed on day 10, so the book date becomes
        // day 11; the main row's begin book date and the co-product's close book date get the same
        // day.
        OrderBookDateService.modBookDate(mainEntry(), "closebookdate", "pom_mftorder", "shut");

        assertEquals(day(11), loadEntry(main).getDate("closebookdate"));
        assertEquals(day(11), loadEntry(main).getDate("beginbookdate"));
        assertEquals(day(11), loadEntry(coProduct).getDate("closebookdate"));
    }

    @Test
    public void closingTakesTheLatestBookDateOfAuditedPickingOfTheEntryOrItsCoProducts() {
        costClosedOn(day(10));
        DynamicObject pick = BusinessDataServiceHelper.newDynamicObject("im_mdc_mftproorder");
        pick.set("billstatus", "C");
        pick.set("bookdate", day(20));
        // The picking bill is audited and points at the co-product row, not the main row.
        pick.getDynamicObjectCollection("billentry").addNew().set("manuentryid", coProduct.getLong("id"));
        save(pick);

        OrderBookDateService.modBookDate(mainEntry(), "closebookdate", "pom_mftorder", "shut");

        // Day 20 from the co-product's picking is later than day 11, so both rows take it.
        assertEquals(day(20), loadEntry(main).getDate("closebookdate"));
        assertEquals(day(20), loadEntry(coProduct).getDate("closebookdate"));
    }

    @Test
    public void startingWorkBooksTheChangeLogsAndSplitLogsOfTheEntry() {
        costClosedOn(day(10));
        // Both the change log and the split log point at the main row, one by id and one by
        // object.
        DynamicObject xlog = save("pom_xmftorderlog", "srcbillentryid", main.getLong("id"));
        DynamicObject splitLog = BusinessDataServiceHelper.newDynamicObject("pom_mftorder_splitlog");
        splitLog.set("orderentryid", main);
        splitLog.getDynamicObjectCollection("billentry").addNew();
        save(splitLog);

        // A start on day 5 lies within the period closed on day 10, so the main row's logs get day
        // 11.
        OrderBookDateService.modBookDate(mainEntry(), "beginbookdate", "pom_mftorder", "beginwork");

        assertEquals(day(11), BusinessDataServiceHelper.loadSingle(xlog.getPkValue(), "pom_xmftorderlog").getDate("beginbookdate"));
        assertEquals(day(11), BusinessDataServiceHelper.loadSingle(splitLog.getPkValue(), "pom_mftorder_splitlog")
            .getDynamicObjectCollection("billentry").get(0).getDate("beginbookdate"));
    }

    @Test
    public void bookDateIsDroppedAfterTheCloseBookDateAndFilledFromTheBeginBookDate() {
        Map<Long, Date> productOrgDates = new HashMap<>();
        productOrgDates.put(org.getLong("id"), day(10));
        // The close book date of day 8 is before day 11, the first day after the closed period in
        // productOrgDates.
        main.set("closebookdate", day(8));

        // Day 5 lies in the closed period, giving day 11, which is after the close book date of
        // day 8, so no date comes back.
        assertNull(OrderBookDateService.queryBookDateWithCompare(order, main, productOrgDates, new HashMap<>(), day(5),
            "beginbookdate", false, null, false));
        main.set("beginbookdate", day(25));
        // With the last flag true, the begin book date of day 25 is returned for the close book
        // date; with it false, the same call returns null.
        assertEquals(day(25), OrderBookDateService.queryBookDateWithCompare(order, main, productOrgDates, new HashMap<>(),
            day(20), "closebookdate", false, null, true));
        assertNull(OrderBookDateService.queryBookDateWithCompare(order, main, productOrgDates, new HashMap<>(),
            day(20), "closebookdate", false, null, false));
    }

    @Test
    public void changeBillEntriesTakeTheLaterOfCostAndInventoryClose() {
        costClosedOn(day(10));
        DynamicObject invOrg = save("bos_org");
        // The row's inward department is the org whose inventory close is read.
        main.set("inwardept", invOrg);
        save(order);
        save("im_closeaccountrecord", "org", invOrg, "closedate", day(15));
        DynamicObject xbill = BusinessDataServiceHelper.newDynamicObject("pom_xmftorder");
        xbill.set("org", org);
        DynamicObject changed = xbill.getDynamicObjectCollection("treeentryentity").addNew();
        changed.set("changetype", "B");
        changed.set("srcbillentryid", main.getLong("id"));
        save(xbill);

        Map<Long, Date> dates = OrderBookDateService.queryXbillEntryAndSrcBookDate(
            Collections.singletonList(new ExtendedDataEntity(xbill)), "pom_mftorder");

        // The cost close is on day 10 and the inventory close on day 15, and the change row gets
        // day 15, the later one.
        assertEquals(day(15), dates.get(changed.getLong("id")));
    }
}
