/*
 * Tests cost start date lookups. getCostSubOneDateMap is expected to keep only initial orders and
 * map each one's org to the day before the earliest begindate among that org's
 * cad_startcostaccount records. The helper beneath it must return records for every org id passed
 * in and refuse a null list.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.day;
import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.otherapp.MpdmUseMaccBizServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CostRelateHelperTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject order(DynamicObject org, boolean init) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("org", org);
        bill.set("isinitbill", init);
        return bill;
    }

    @Test
    public void initialBillsGetTheDayBeforeTheirOrgsEarliestCostStart() {
        DynamicObject org1 = save("bos_org");
        DynamicObject org2 = save("bos_org");
        DynamicObject org3 = save("bos_org");
        // org1 has begindates day(5) and day(2); the earliest is day(2), so the expected value is
        // day(1).
        save("cad_startcostaccount", "org", org1, "begindate", day(5));
        save("cad_startcostaccount", "org", org1, "begindate", day(2));
        save("cad_startcostaccount", "org", org2, "begindate", day(2));
        Map<Long, Date> dates = CostRelateHelper.getCostSubOneDateMap(
            new DynamicObject[] {order(org1, true), order(org2, false), order(org3, true)});
        assertEquals(Collections.singletonMap((Long) org1.getPkValue(), day(1)), dates);
    }

    @Test
    public void orgsAreAskedInBatchesOf500AndNullIsRefused() {
        List<Long> orgIds = new ArrayList<>();
        // 501 ids, one more than 500; the records for the first and last ids must both come back,
        // giving size 2.
        for (long i = 1; i <= 501; i++) {
            orgIds.add(i);
        }
        save("cad_startcostaccount", "org", 1L, "begindate", day(1));
        save("cad_startcostaccount", "org", 501L, "begindate", day(1));
        assertEquals(2, MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(orgIds, "04").size());
        try {
            // A null id list must throw KDBizException, and fail() runs if the call returns
            // instead.
            MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "04");
            fail();
        } catch (KDBizException expected) {
        }
    }
}
