/*
 * Tests the checks run when the times of manufacturing order rows are edited: which picked rows
 * are handled or filtered out, and which close, transmit and book dates are rejected with what
 * message. Rows picked in a list pass through makeListRowInfos and are paired with the order by
 * selectsToBillAndSelectRowMapList. handleMatchModTimeRows then splits them into named sets. The
 * check methods add further named sets of failing rows to that same map, and the tests read them
 * by key.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.day;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.common.mftorder.entity.FormMapInfo;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftOrderModTimeUtilsTest {

    private DynamicObject order;
    private DynamicObject main;
    private DynamicObject coProduct;

    @Before
    public void setUp() {
        // Builds an audited order with a main-product row and a co-product row; its transaction
        // type has transmitbeginwork set to false.
        MemoryStore.clear();
        DynamicObject type = save("mpdm_transactproduct", "transmitbeginwork", false);
        order = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        order.set("billno", "MO-1");
        order.set("billstatus", "C");
        order.set("transactiontype", type);
        main = order.getDynamicObjectCollection("treeentryentity").addNew();
        main.set("producttype", "C");
        main.set("pid", 0L);
        main.set("planstatus", "C");
        coProduct = order.getDynamicObjectCollection("treeentryentity").addNew();
        coProduct.set("producttype", "A");
        // The first save gives the main row its id, and only after that can the co-product's pid
        // point at it, hence the second save.
        save(order);
        coProduct.set("pid", main.getLong("id"));
        save(order);
    }

    /** The rows picked in the list, as the list passes them, matched to the bills of the operation. */
    private Map<String, Set<ModTimeRowInfo>> pickInList(DynamicObject... entries) {
        ListSelectedRowCollection selects = new ListSelectedRowCollection();
        for (DynamicObject entry : entries) {
            // Each list row carries the order's key plus the entry key, which is how
            // makeListRowInfos knows which entry was picked.
            ListSelectedRow row = new ListSelectedRow(order.getPkValue());
            row.setEntryPrimaryKeyValue(entry.getPkValue());
            selects.add(row);
        }
        List<ModTimeRowInfo> rows = MftOrderModTimeUtils.makeListRowInfos(selects);
        return MftOrderModTimeUtils.handleMatchModTimeRows(bills(rows));
    }

    private List<FormMapInfo> bills(List<ModTimeRowInfo> rows) {
        // The order is passed in memory, so row changes made after setUp, such as times or the
        // org, are seen without saving again.
        return MftOrderModTimeUtils.selectsToBillAndSelectRowMapList(rows, new ExtendedDataEntity[] {new ExtendedDataEntity(order)});
    }

    private static Set<String> entryIds(Set<ModTimeRowInfo> rows) {
        return rows.stream().map(ModTimeRowInfo::getEntryId).collect(Collectors.toSet());
    }

    @Test
    public void pickingAMainProductTakesItsCoProductsAlong() {
        Map<String, Set<ModTimeRowInfo>> rows = pickInList(main);

        // The main row brings its co-product into the handled set, and nothing is filtered.
        assertEquals(new HashSet<>(java.util.Arrays.asList(main.getString("id"), coProduct.getString("id"))),
            entryIds(rows.get("modTimeHandleRows")));
        assertTrue(rows.get("modTimeFilterRows").isEmpty());
        // picking both gives the co-product row once
        assertEquals(2, pickInList(main, coProduct).get("modTimeHandleRows").size());
    }

    @Test
    public void aCoProductPickedWithoutItsMainProductIsFilteredOut() {
        Map<String, Set<ModTimeRowInfo>> rows = pickInList(coProduct);

        Set<ModTimeRowInfo> filtered = rows.get("modTimeFilterRows");
        // The lone co-product lands in the filter set, with a message that its product type is not
        // the main product.
        assertEquals(Collections.singleton(coProduct.getString("id")), entryIds(filtered));
        assertEquals("产品类型不为主产品。", filtered.iterator().next().getErrorInfo());
    }

    @Test
    public void closeTimeMayNotBeBeforeTransmitOrStartTime() {
        // Transmit is on day 3 and start on day 5: a close on day 4 is only before the start,
        // while a close on day 2 is before both.
        main.set("transmittime", day(3));
        main.set("startworktime", day(5));
        Map<String, Set<ModTimeRowInfo>> rows = pickInList(main);
        Set<ModTimeRowInfo> handled = rows.get("modTimeHandleRows");

        MftOrderModTimeUtils.checkCloseTime(rows, handled, Collections.singletonList(order), day(4));

        ModTimeRowInfo mainRow = handled.stream().filter(r -> r.getEntryId().equals(main.getString("id"))).findFirst().get();
        // The last three arguments name the result sets to read; their messages are joined with
        // the transmit one first.
        assertEquals("关闭时间不允许早于开工时间。", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(mainRow, rows,
            "closeTimeBeforeTransmitTimeRows", "closeTimeBeforeStartworktimeRows", "closeTimeBeforeEndworktimeRows"));
        // Checking again with day 2 adds the transmit failure to the start failure.
        MftOrderModTimeUtils.checkCloseTime(rows, handled, Collections.singletonList(order), day(2));
        assertEquals("关闭时间不允许早于下达时间。关闭时间不允许早于开工时间。", MftOrderModTimeUtils.checkCloseTimeEntryErrorInfo(mainRow,
            rows, "closeTimeBeforeTransmitTimeRows", "closeTimeBeforeStartworktimeRows", "closeTimeBeforeEndworktimeRows"));
    }

    @Test
    public void transmitTimeMayNotBeAfterADownstreamPickingBill() {
        // The bill type's form id ties the picking bill to its type, whose name appears in the
        // error message.
        DynamicObject billType = save("bos_billtype", "billformid", "im_mdc_mftproorder");
        DynamicObject pick = BusinessDataServiceHelper.newDynamicObject("im_mdc_mftproorder");
        pick.set("billno", "LL-1");
        pick.set("billtype", billType);
        pick.set("biztime", day(6));
        DynamicObject pickEntry = pick.getDynamicObjectCollection("billentry").addNew();
        // The picking row points at the main row by entry id and at the order by its bill number,
        // MO-1.
        pickEntry.set("manuentryid", main.getLong("id"));
        pickEntry.set("manubill", "MO-1");
        save(pick);
        Map<String, Set<ModTimeRowInfo>> rows = pickInList(main);
        Set<ModTimeRowInfo> handled = rows.get("modTimeHandleRows");

        // Transmit on day 7 is later than the picking bill's business date on day 6, so the main
        // row is flagged with a message naming the bill type and number.
        MftOrderModTimeUtils.checkTransmitTime(rows, handled, Collections.singletonList(order), day(7), "pom_mftorder");
        Set<ModTimeRowInfo> late = rows.get("transmitAfterPushProorderBillDateRows");
        assertEquals(Collections.singleton(main.getString("id")), entryIds(late));
        assertEquals("下达日期不允许晚于其下游单据：生产领料单（LL-1）的业务日期。", late.iterator().next().getErrorInfo());

        // A transmit time equal to the business date passes, and the set under that key is empty
        // again, so each call rebuilds it.
        MftOrderModTimeUtils.checkTransmitTime(rows, handled, Collections.singletonList(order), day(6), "pom_mftorder");
        assertTrue(rows.get("transmitAfterPushProorderBillDateRows").isEmpty());
    }

    @Test
    public void bookDateMustBeReleasedNotAfterTheCloseBookDateAndAfterTheClosedPeriod() {
        DynamicObject org = save("bos_org");
        order.set("org", org);
        // productOrgDates marks the org's period as closed through day 10, so the earliest allowed
        // book date is day 11.
        main.set("closebookdate", day(9));
        Map<String, Set<ModTimeRowInfo>> rows = pickInList(main);
        // makeFormRowInfos takes the order and the form row indexes, here only row 0, the main
        // product.
        List<FormMapInfo> bills = bills(MftOrderModTimeUtils.makeFormRowInfos(order, new int[] {0}));
        Map<Long, Date> productOrgDates = new HashMap<>();
        productOrgDates.put(org.getLong("id"), day(10));

        // With book date day 10, plan status C passes the status check, day 10 falls after the
        // close book date of day 9, and day 10 is before day 11.
        MftOrderModTimeUtils.checkBeginBookTimeFails(rows, bills, day(10), productOrgDates, new HashMap<>());

        assertTrue(rows.get("bizStatusFailsRows").isEmpty());
        assertEquals(Collections.singleton(main.getString("id")), entryIds(rows.get("afterCloseBookDateRows")));
        assertEquals("当前修改后的工单记账日期2026-03-10小于关账日期的后一天2026-03-11，修改失败。",
            rows.get("afterMaxBookDateRows").iterator().next().getErrorInfo());
        // Plan status B now fails the status check, while day 11 meets the closed-period limit.
        main.set("planstatus", "B");
        MftOrderModTimeUtils.checkBeginBookTimeFails(rows, bills, day(11), productOrgDates, new HashMap<>());
        assertEquals(1, rows.get("bizStatusFailsRows").size());
        assertTrue(rows.get("afterMaxBookDateRows").isEmpty());
    }
}
