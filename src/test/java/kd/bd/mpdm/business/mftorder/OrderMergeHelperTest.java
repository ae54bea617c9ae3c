/*
 * Tests the order merge helper against the in-memory store and the scm database route. setUp
 * empties the store, the list of forms recorded by Push and both merge tables, so rows written by
 * one test cannot leak into the next. The tests cover four areas: finding orders that already sit
 * in a merge, pushing an order to a merge bill, formatting operation errors, and clearing
 * work-in-progress quantities on a component list.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.PlainFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderMergeHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        Push.SHOWN.clear();
        // The entry table and the header table are both emptied, because merge() writes to both.
        DB.execute(DBRoute.of("scm"), "delete from t_pom_mgsrcentry");
        DB.execute(DBRoute.of("scm"), "delete from t_pom_ordermerge");
    }

    /**
     * Writes one merge header and one source entry per order. The entry id mergeId * 100 + orderId
     * stays unique while order ids are below 100; for example, merge 2 with order 13 gives 213.
     */
    private static void merge(long mergeId, long... orderIds) {
        DB.execute(DBRoute.of("scm"), "insert into t_pom_ordermerge (fid) values (?)", new Object[] {mergeId});
        for (long orderId : orderIds) {
            DB.execute(DBRoute.of("scm"), "insert into t_pom_mgsrcentry (fentryid, fid, forderno, forderid) values (?, ?, ?, ?)",
                new Object[] {mergeId * 100 + orderId, mergeId, "MO-" + orderId, orderId});
        }
    }

    @Test
    public void mergedOrdersAreFoundInTheMergeTablesExceptTheGivenMerge() {
        merge(1L, 11L, 12L);
        merge(2L, 12L, 13L);
        HashSet<Long> asked = new HashSet<>(Arrays.asList(11L, 12L, 13L, 14L));
        // Order 12 is in both merges and 14 is in none, so the result is the distinct set of asked
        // ids found in any merge entry.
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 13L)), OrderMergeHelper.queryMergeOrderOut(asked));
        // Leaving out merge 1 drops 11, which appears only there; 12 stays because merge 2 also
        // holds it.
        assertEquals(new HashSet<>(Arrays.asList(12L, 13L)), OrderMergeHelper.queryMergeOrderOutExcept(asked, 1L));
        // An empty request gives an empty set rather than an error.
        assertTrue(OrderMergeHelper.queryMergeOrderOut(Collections.emptySet()).isEmpty());
    }

    @Test
    public void pushMakesTheTargetAndShowsItOnTheView() {
        DynamicObject order = save("pom_mftorder", "billno", "MO-1");
        PlainFormView view = new PlainFormView(new PlainDataModel(order));

        // A successful push is expected to return one target carrying the source bill number and
        // to show the target bill on the view.
        ConvertOperationResult result = OrderMergeHelper.pushTo(view,
            Collections.singletonList(new ListSelectedRow(order.getPkValue())), "", "pom_mftorder", "pom_ordermerge",
            new PushArgs());
        assertEquals(1, result.getTargetBillIds().size());
        assertEquals("MO-1", result.getTargets().get(0).getString("billno"));
        assertEquals("targetBill", Push.SHOWN.get(0)[0]);

        // Id -1 matches no saved order, so this push is expected to show a report on the view
        // instead of a target bill.
        OrderMergeHelper.pushTo(view, Collections.singletonList(new ListSelectedRow(-1L)), "", "pom_mftorder",
            "pom_ordermerge", new PushArgs());
        assertEquals("report", Push.SHOWN.get(1)[0]);
    }

    @Test
    public void errorInfosAreTheFirstFiveMessagesOrTheSingleMessage() {
        OperationResult ok = new OperationResult();
        // With no errors the result is an empty string.
        assertEquals("", OrderMergeHelper.getOperationResultErrorInfos(ok));

        OperationResult one = new OperationResult();
        one.getAllErrorOrValidateInfo().add(new OperateErrorInfo("单据被锁定"));
        // A single message comes back as it is, with no line break added.
        assertEquals("单据被锁定", OrderMergeHelper.getOperationResultErrorInfos(one));

        OperationResult many = new OperationResult();
        for (int i = 1; i <= 6; i++) {
            many.getAllErrorOrValidateInfo().add(new OperateErrorInfo("e" + i));
        }
        // Of six messages only the first five are expected, joined by line feeds; startsWith
        // leaves room for whatever follows the fifth.
        assertTrue(OrderMergeHelper.getOperationResultErrorInfos(many).startsWith("e1\ne2\ne3\ne4\ne5"));
    }

    @Test
    public void clearingTheWipMovesAllIssuedIntoUsedExceptForNegativeComponents() {
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        stock.set("orderentryid", 501L);
        DynamicObjectCollection entries = stock.getDynamicObjectCollection("stockentry");
        // The two component rows hold the same quantities and differ only in whether they may go
        // negative.
        for (boolean negative : new boolean[] {false, true}) {
            DynamicObject entry = entries.addNew();
            entry.set("iscannegative", negative);
            entry.set("actissueqty", new BigDecimal("10"));
            entry.set("feedingqty", new BigDecimal("3"));
            entry.set("rejectedqty", new BigDecimal("2"));
            entry.set("wipqty", new BigDecimal("6"));
        }
        save(stock);

        // The helper finds the component list through the order entry id 501 set on the stock
        // header.
        OrderMergeHelper.clearStockWipqty(501L, "pom_mftorder");
        // The list is reloaded from the store so the assertions see what was saved, not the object
        // built above.
        DynamicObjectCollection saved = MemoryStore.load("pom_mftstock", stock.getPkValue()).getDynamicObjectCollection("stockentry");
        assertEquals(0, new BigDecimal("11").compareTo(saved.get(0).getBigDecimal("useqty")));
        assertEquals(0, saved.get(0).getBigDecimal("wipqty").signum());
        assertEquals(0, saved.get(1).getBigDecimal("useqty").signum());
    }
}
