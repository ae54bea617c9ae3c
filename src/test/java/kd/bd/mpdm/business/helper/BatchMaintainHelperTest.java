/*
 * Tests the bill lock helper, which takes locks through DataMutex and records them in a PageCache.
 * setUp saves user 1 and makes it the current user. Each tryLock asks for a head lock on bill
 * "100" and an entry lock on entry "101" with sequence 1, and it returns the locks that failed.
 * Each test uses its own entity name, so locks held in DataMutex, which setUp does not clear, stay
 * apart.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.helper.bean.BillMutexInfo;
import kd.bos.context.RequestContext;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.MemoryStore;

public class BatchMaintainHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        save("bos_user", "id", 1L, "name", "张三");
        RequestContext.get().setUserId("1");
    }

    @After
    public void tearDown() {
        // The second test switches the current user to 2, so the user is reset to 1 here.
        RequestContext.get().setUserId("1");
    }

    private static BillMutexInfo head(String entity) {
        return new BillMutexInfo(entity, "100", "MO-100");
    }

    private static BillMutexInfo entry(String entity) {
        // The arguments are entity, entry id, bill id, bill number, entry number and sequence, and
        // sequence 1 is the value shown in brackets in the error message.
        return new BillMutexInfo(entity, "101", "100", "MO-100", "MO-100-1", 1);
    }

    private static List<BillMutexInfo> tryLock(PageCache page, String entity) {
        return BatchMaintainHelper.tryLockBill(page, new HashSet<>(Arrays.asList(head(entity), entry(entity))));
    }

    private static boolean lockedByBatch(String entity) {
        return BatchMaintainHelper.checkLockedByBatchOp(entity, "100", new StringBuilder());
    }

    @Test
    public void aSecondPageSharesTheBillLockButNotItsEntriesAndTheLastPageReleasesIt() {
        String entity = "pom_mftorder_a";
        PageCache page1 = new PageCache("bm-page1");
        PageCache page2 = new PageCache("bm-page2");
        // The first page gets both locks, so no failures come back.
        assertTrue(tryLock(page1, entity).isEmpty());

        // A second page of the same user shares the bill lock but not the entry lock, so exactly
        // one failure returns and it is the entry.
        List<BillMutexInfo> fails = tryLock(page2, entity);
        assertEquals(1, fails.size());
        assertTrue(fails.get(0).isEntryId());
        assertEquals("张三 正在编辑【MO-100】分录【1】记录，请稍后再试或强制踢出另一个登录用户。", fails.get(0).getErrMsg());

        StringBuilder msg = new StringBuilder();
        // While a batch page holds the bill, checkLockedByBatchOp returns true and writes the
        // message into msg.
        assertTrue(BatchMaintainHelper.checkLockedByBatchOp(entity, "100", msg));
        assertEquals("张三 正在批量编辑该记录，请稍后再试。", msg.toString());

        // Releasing page1 clears its LOCKED_ID, but the bill stays locked because page2 shares it,
        // and page2 can now take the freed entry lock.
        BatchMaintainHelper.releasePageMutex(page1);
        assertNull(page1.get(BatchMaintainHelper.LOCKED_ID));
        assertTrue(lockedByBatch(entity));
        assertTrue(BatchMaintainHelper.tryLockBill(page2, Collections.singleton(entry(entity))).isEmpty());

        BatchMaintainHelper.releasePageMutex(page2);
        assertFalse(lockedByBatch(entity));
    }

    @Test
    public void aBillLockedByAnotherOperationFailsWithItsEntries() {
        String entity = "pom_mftorder_b";
        Map<String, Object> param = new HashMap<>();
        param.put("dataObjId", "100");
        param.put("groupId", BatchMaintainHelper.BILL_GROUP_ID);
        param.put("entityKey", entity);
        param.put("operationKey", "modify");
        RequestContext.get().setUserId("2");
        // User 2 takes the bill lock with operationKey "modify" in BILL_GROUP_ID directly through
        // DataMutex, and then user 1 becomes current again.
        DataMutex.create().batchrequire(Collections.singletonList(param));
        RequestContext.get().setUserId("1");

        List<BillMutexInfo> fails = tryLock(new PageCache("bm-page3"), entity);
        // Both the head lock and the entry lock fail.
        assertEquals(2, fails.size());
        for (BillMutexInfo fail : fails) {
            if (!fail.isEntryId()) {
                assertEquals("正在编辑【MO-100】记录，请稍后再试或联系系统管理员。", fail.getErrMsg());
            }
        }
        // A lock taken by another operation does not count as a batch lock.
        assertFalse(lockedByBatch(entity));

        StringBuilder msg = new StringBuilder();
        // checkLockedForSameUser is false for user 1 and true only when the current user is 2, the
        // one holding the lock.
        assertFalse(BatchMaintainHelper.checkLockedForSameUser("bm-page3", entity, "100", msg));
        RequestContext.get().setUserId("2");
        assertTrue(BatchMaintainHelper.checkLockedForSameUser("bm-page3", entity, "100", msg));
        assertEquals("正在编辑该记录，请稍后再试。", msg.toString());
    }
}
