/*
 * Tests static lookups in InvBillHelper and InvBillBotpHelper. These cover which entries of a bill
 * count as inbound or outbound, virtual and initial flags, query filters for configured codes and
 * track numbers, and org-based account, currency and scheme lookups. The filter and org lookups
 * read records saved into MemoryStore, which setUp clears.
 */
package kd.bd.mpdm.business.helper;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvBillHelpersTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void entriesAreInOrOutboundByBillAndEntry() {
        // In im_assembbill, afterentity is outbound and billentry is inbound; in im_transdirbill,
        // billentry is both.
        assertTrue(InvBillHelper.isOutEntry("im_assembbill", "afterentity"));
        assertFalse(InvBillHelper.isOutEntry("im_assembbill", "billentry"));
        assertTrue(InvBillHelper.isInEntry("im_assembbill", "billentry"));
        assertTrue(InvBillHelper.isInEntry("im_transdirbill", "billentry") && InvBillHelper.isOutEntry("im_transdirbill", "billentry"));
        try {
            // An empty bill key must throw KDBizException, and its message is checked for the
            // empty-key text.
            InvBillHelper.isInEntry("", "billentry");
            fail();
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("单据标识为空"));
        }
    }

    @Test
    public void virtualAndInitialBillsAreReadFromTheirFlags() {
        DynamicObject purIn = BusinessDataServiceHelper.newDynamicObject("im_purinbill");
        purIn.set("isvirtualbill", true);
        DynamicObject otherIn = BusinessDataServiceHelper.newDynamicObject("im_otherinbill");
        otherIn.set("isvirtualbill", true);
        // Both bills set isvirtualbill true, but only the im_purinbill is expected to count as
        // virtual.
        assertTrue(InvBillHelper.isVirtualBill(purIn));
        assertFalse(InvBillHelper.isVirtualBill(otherIn));
        // A new bill that never had isinitbill set is not initial.
        assertFalse(InvBillHelper.isInitBill(purIn));
    }

    @Test
    public void configureCodeFilterKeepsAuditedEnabledCodesOfTheMaterial() {
        DynamicObject material = save("bd_material", "status", "C", "enable", "1");
        // Both codes belong to the material and are enabled, but only the one with status "C" is
        // expected to pass the filter.
        save("bd_configuredcode", "number", "CC-1", "status", "C", "enable", "1", "material", material);
        save("bd_configuredcode", "number", "CC-2", "status", "A", "enable", "1", "material", material);
        assertEquals(1, QueryServiceHelper.query("bd_configuredcode", "number",
            InvBillHelper.getConfigureCodeFilter(material.getPkValue()).toArray()).size());
        // These two track numbers differ only in trackstatus ("0" and "1"), and one of them is
        // expected to pass.
        save("bd_tracknumber", "status", "C", "enable", "1", "trackstatus", "0");
        save("bd_tracknumber", "status", "C", "enable", "1", "trackstatus", "1");
        assertEquals(1, QueryServiceHelper.query("bd_tracknumber", "id", InvBillHelper.getTrackNumberFilter().toArray()).size());
    }

    @Test
    public void orgAccountCurrencyAndSchemesComeFromOrgData() {
        DynamicObject company = save("bos_org", "number", "C01");
        DynamicObject factory = save("bos_org", "number", "F01", "company", company);
        // The relation runs from the company in view "10" to the factory in view "05", so asking
        // for the factory with "05" is expected to return the company.
        save("bos_org_orgrelation", "fromorg", company, "fromviewtype", "10", "toorg", factory, "toviewtype", "05");
        save("bd_accountingsys_base", "baseacctorg", company, "basecurrrency", save("bd_currency"), "exratetable", save("bd_exratetable"));
        DynamicObject scheme = save("im_invscheme", "number", "S1");

        assertEquals(company.getPkValue(), InvBillBotpHelper.getAccountByOrg((Long) factory.getPkValue(), "05").getPkValue());
        // A null org id returns null rather than throwing.
        assertNull(InvBillBotpHelper.getAccountByOrg(null, "05"));
        Map<String, Long> currency = InvBillBotpHelper.getCurrencyAndExRateTable((Long) factory.getPkValue());
        // The company's accounting record supplies a base currency and an exchange rate table,
        // giving two map entries, while org id 0 gives an empty map.
        assertEquals(2, currency.size());
        assertTrue(InvBillBotpHelper.getCurrencyAndExRateTable(0L).isEmpty());
        // The result is keyed by scheme pk, and the scheme's number is read back as "S1".
        assertEquals("S1", InvBillBotpHelper.getInvScheme(Collections.singleton((Long) scheme.getPkValue()))
            .get(scheme.getPkValue()).getString("number"));
    }
}
