/*
 * Tests how serial number bill configurations are chosen and read for manufacturing orders. Each
 * config names a source bill and entry, an optional filter in JSON filterRow form, an enabled
 * flag, inventory flow settings and per-operation service lists held as comma-wrapped text. The
 * tests check which enabled configs match a bill by their filter, how the match map is keyed, and
 * what attribute map and inventory counters an operation yields.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bd.mpdm.common.mftorder.consts.model.InvCounterEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SNBillConfigHelperTest {
    /**
     * This filter accepts only bills whose billstatus equals C.
     */
    private static final String AUDITED = "{\"filterRow\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":\"C\"}]}";
    /**
     * This filter accepts only bills with qty above 100.
     */
    private static final String BIG = "{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">\",\"value\":100}]}";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Every config built here is for pom_mftorder's treeentryentity, with invflu 3 and istran on,
     * and has one audit operation whose services are add and update wrapped in commas.
     */
    private static DynamicObject config(String number, String filter, boolean enable) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("sbs_snbillconfig");
        cfg.set("number", number);
        cfg.set("srcbillobj", "pom_mftorder");
        cfg.set("srcbillentry", "treeentryentity");
        cfg.set("billfilter", filter);
        cfg.set("enable", enable);
        cfg.set("invflu", "3");
        cfg.set("istran", true);
        cfg.set("snreqbill", false);
        DynamicObject op = cfg.getDynamicObjectCollection("operateentry").addNew();
        op.set("operate", "audit");
        op.set("snservices", ",add,update,");
        save(cfg);
        return cfg;
    }

    private static DynamicObject bill(String status, int qty) {
        return save("pom_mftorder", "billstatus", status, "qty", BigDecimal.valueOf(qty));
    }

    @Test
    public void firstEnabledConfigWhoseFilterTakesTheBillMatches() {
        // OFF is disabled, so it is expected never to match even though it has no filter.
        config("OFF", null, false);
        DynamicObject audited = config("AUDITED", AUDITED, true);
        DynamicObject any = config("ANY", null, true);
        DynamicObject draft = bill("A", 5);
        DynamicObject done = bill("C", 500);

        // The audited bill of 500 passes both AUDITED and ANY; AUDITED is expected because it was
        // saved first.
        assertEquals(audited.getPkValue(), SNBillConfigHelper.getSNBillConfigByBillId("pom_mftorder", "treeentryentity",
            (Long) done.getPkValue()).getPkValue());
        // The draft fails AUDITED's filter, so the next enabled config, ANY, is taken.
        assertEquals(any.getPkValue(), SNBillConfigHelper.getSNBillConfigByBillId("pom_mftorder", "treeentryentity",
            (Long) draft.getPkValue()).getPkValue());
        // No config names sumentry, so nothing is found.
        assertNull(SNBillConfigHelper.getSNBillConfigByBillId("pom_mftorder", "sumentry", (Long) done.getPkValue()));

        // Keys are the entry name, a dot and the bill id; each value is the set of numbers of
        // every config that matches.
        Map<String, Set<String>> matches = SNBillConfigHelper.getBillCfgsMatchMap("pom_mftorder",
            SNBillConfigHelper.getSNBillConfig("pom_mftorder"), Arrays.asList((Long) draft.getPkValue(), (Long) done.getPkValue()));
        assertEquals(Collections.singleton("ANY"), matches.get("treeentryentity." + draft.getPkValue()));
        // The audited bill matches both AUDITED and ANY.
        assertEquals(2, matches.get("treeentryentity." + done.getPkValue()).size());
    }

    @Test
    public void billObjectIsMatchedByTheConfigsFilterExpression() {
        DynamicObject big = config("BIG", BIG, true);
        assertTrue(SNBillConfigHelper.isDynamicObjectMatchCfg("pom_mftorder", bill("A", 500), big));
        assertFalse(SNBillConfigHelper.isDynamicObjectMatchCfg("pom_mftorder", bill("A", 5), big));
        // A config with a null filter accepts any bill.
        assertTrue(SNBillConfigHelper.isDynamicObjectMatchCfg("pom_mftorder", bill("A", 5), config("ANY", null, true)));
    }

    @Test
    public void operateAttributesGiveTheInventoryCounters() {
        Map<String, Object> attrs = SNBillConfigHelper.getCfgOpeAttrMap(config("TRAN", null, true), "audit");
        // The comma-wrapped text is split into a list without the empty pieces at either end.
        assertEquals(Arrays.asList("add", "update"), attrs.get("snservices"));
        assertEquals("C", SNBillConfigHelper.getSnStatusBySubmit(attrs));

        InvCounterEntity neg = SNBillConfigHelper.getNegInvCounterEntity(attrs);
        // The negative counter gives -1 both for the inventory increase and for the transit
        // subtraction.
        assertEquals(-1, neg.getInvIncrease());
        assertEquals(-1, neg.getTransInvSubstract());
        // Once snreqbill is true, the inventory increase is expected to be 0.
        attrs.put("snreqbill", true);
        assertEquals(0, SNBillConfigHelper.getInvCounterEntity(attrs).getInvIncrease());
    }

    @Test
    public void operationWithoutServicesHasAnEmptyServiceList() {
        DynamicObject cfg = config("TRAN", null, true);
        // submit has no services field set at all, while save below has an empty string; both
        // should give an empty list.
        cfg.getDynamicObjectCollection("operateentry").addNew().set("operate", "submit");
        DynamicObject empty = cfg.getDynamicObjectCollection("operateentry").addNew();
        empty.set("operate", "save");
        empty.set("snservices", "");
        save(cfg);

        Map<String, Object> submit = SNBillConfigHelper.getCfgOpeAttrMap(cfg, "submit");
        assertEquals(Collections.emptyList(), submit.get("snservices"));
        // Header values such as invflu and istran appear in every operation's map, not only in
        // audit's.
        assertEquals("3", submit.get("invflu"));
        Map<String, Object> saved = SNBillConfigHelper.getCfgOpeAttrMap(cfg, "save");
        assertEquals(Collections.emptyList(), saved.get("snservices"));
        assertEquals(true, saved.get("istran"));
        assertEquals(Arrays.asList("add", "update"), SNBillConfigHelper.getCfgOpeAttrMap(cfg, "audit").get("snservices"));
    }
}
