package kd.bd.mpdm.business.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.business.otherapp.MpdmUseMaccBizServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.dispatch.StartCostAccountService;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostRelateHelperTest {

    /** 成本应用：每个组织的成本最早启用日为 2026-03-01 */
    public static class CostService {
        public final List<List<Long>> asked = new ArrayList<>();

        public List<Map<String, Object>> queryStartCostAccountInfoList(List<Long> orgIds, String orgViewType) {
            asked.add(orgIds);
            List<Map<String, Object>> result = new ArrayList<>();
            for (Long orgId : orgIds) {
                Map<String, Object> info = new HashMap<>();
                info.put("orgId", orgId);
                info.put("earliestBeginDate", new Date(1772323200000L));
                result.add(info);
            }
            return result;
        }
    }

    private final CostService service = new CostService();

    @Before
    public void setUp() {
        MemoryStore.clear();
        DispatchServiceHelper.register("macc", "cad", "StartCostAccountService", service);
    }

    @After
    public void tearDown() {
        DispatchServiceHelper.register("macc", "cad", "StartCostAccountService", new StartCostAccountService());
    }

    private static DynamicObject order(DynamicObject org, boolean init) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("org", org);
        bill.set("isinitbill", init);
        return bill;
    }

    @Test
    public void initialBillsGetTheDayBeforeTheirOrgsCostStart() {
        DynamicObject org1 = BusinessDataServiceHelper.newDynamicObject("bos_org");
        DynamicObject org2 = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[] {org1, org2});
        Map<Long, Date> dates = CostRelateHelper.getCostSubOneDateMap(
            new DynamicObject[] {order(org1, true), order(org2, false)});
        assertEquals(Collections.singletonList(Collections.singletonList((Long) org1.getPkValue())), service.asked);
        assertEquals(Collections.singleton(org1.getPkValue()), dates.keySet());
        assertEquals(new Date(1772323200000L - 24L * 3600 * 1000), dates.get((Long) org1.getPkValue()));
    }

    @Test
    public void orgsAreAskedInBatchesOf500AndNullIsRefused() {
        List<Long> orgIds = new ArrayList<>();
        for (long i = 1; i <= 501; i++) {
            orgIds.add(i);
        }
        assertEquals(501, MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(orgIds, "04").size());
        assertEquals(2, service.asked.size());
        assertEquals(1, service.asked.get(1).size());
        try {
            MpdmUseMaccBizServiceHelper.cadQueryStartCostAccountInfo(null, "04");
            fail();
        } catch (KDBizException e) {
            assertEquals(2, service.asked.size());
        }
    }
}
