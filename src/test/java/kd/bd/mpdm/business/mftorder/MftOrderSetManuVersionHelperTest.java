/*
 * Exercises MftOrderSetManuVersionHelper against an in-memory store seeded with one organization,
 * one material and one user. Each test saves manufacturing-version records, builds order bills and
 * checks what the helper writes into entry 0 or returns in batch. propChangeFieldsSet picks or
 * clears the version on a single entry of a PlainDataModel, and getBatchManuVersionData queries
 * versions for a set of orders.
 */
package kd.bd.mpdm.business.mftorder;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.PlainDataModel;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftOrderSetManuVersionHelperTest {
    private DynamicObject org;
    private DynamicObject material;
    private DynamicObject person;

    @Before
    public void setUp() {
        // Clearing first keeps records from an earlier test out of the helper's queries.
        MemoryStore.clear();
        org = save("bos_org", "number", "ORG1");
        material = save("bd_material", "number", "M1");
        person = save("bos_user", "number", "U1");
    }

    /**
     * Saves an audited ("C"), enabled version of the shared material for quantities 1 to endQty,
     * valid from begin through the end of 2030; person is what the helper is expected to copy into
     * the entry's scheduler.
     */
    private DynamicObject version(String begin, int endQty, DynamicObject workcenter) {
        return save("pdm_manuversion", "createorg", org, "status", "C", "enable", "1", "material", material,
            "beginqty", BigDecimal.ONE, "endqty", BigDecimal.valueOf(endQty), "begindate", Timestamp.valueOf(begin + " 00:00:00"),
            "enddate", Timestamp.valueOf("2030-12-31 00:00:00"), "audittime", Timestamp.valueOf(begin + " 08:00:00"),
            "workcenter", workcenter, "person", person);
    }

    /**
     * Builds an unsaved order whose single entry has quantity 10; versionReq on the transaction
     * type and the BOM expansion time decide whether a version is chosen.
     */
    private PlainDataModel order(boolean versionReq, String bomDate) {
        DynamicObject type = save("mpdm_transactproduce", "versionreq", versionReq);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
        bill.set("transactiontype", type);
        bill.set("org", org);
        DynamicObject entry = bill.getDynamicObjectCollection("treeentryentity").addNew();
        entry.set("material", material);
        entry.set("qty", BigDecimal.TEN);
        // A null bomDate leaves expendbomtime empty, which the second test uses to see the version
        // cleared.
        entry.set("expendbomtime", bomDate == null ? null : Timestamp.valueOf(bomDate + " 10:00:00"));
        // WC-OTHER matches no saved version, so the first test only passes through the query
        // without the workcenter condition.
        entry.set("workcenter", save("bd_workcentre", "number", "WC-OTHER"));
        entry.set("scheduler", null);
        entry.set("manuversion", null);
        return new PlainDataModel(bill);
    }

    @Test
    public void latestValidVersionIsSetOnTheEntryWithItsPlanner() {
        DynamicObject wc = save("bd_workcentre", "number", "WC1");
        version("2020-01-01", 100, wc);
        // Starts 2024-01-01, before the 2025-06-01 BOM date, and its range 1..100 holds quantity
        // 10, making it the latest fitting candidate.
        DynamicObject latest = version("2024-01-01", 100, wc);
        // Also starts before the BOM date, but its range 1..5 excludes quantity 10, so it must
        // lose to the 2024 version.
        version("2025-01-01", 5, wc); // 生产数量不在范围内
        PlainDataModel model = order(true, "2025-06-01");

        // 按工作中心查不到时，去掉工作中心条件重新查询
        new MftOrderSetManuVersionHelper().propChangeFieldsSet(model, 0);

        assertEquals(latest.getPkValue(), ((DynamicObject) model.getValue("manuversion", 0)).getPkValue());
        assertEquals(person.getPkValue(), ((DynamicObject) model.getValue("scheduler", 0)).getPkValue());
    }

    @Test
    public void versionIsClearedWithoutBomDateAndLeftAloneWhenNotRequired() {
        DynamicObject kept = version("2020-01-01", 100, null);
        PlainDataModel noDate = order(true, null);
        // Version is required but the entry has no BOM date, so the preset version is expected to
        // be removed.
        noDate.setValue("manuversion", kept, 0);
        new MftOrderSetManuVersionHelper().propChangeFieldsSet(noDate, 0);
        assertNull(noDate.getValue("manuversion", 0));

        PlainDataModel notRequired = order(false, "2025-06-01");
        // Version is not required, so the preset value must stay even though a BOM date exists.
        notRequired.setValue("manuversion", kept, 0);
        new MftOrderSetManuVersionHelper().propChangeFieldsSet(notRequired, 0);
        assertEquals(kept, notRequired.getValue("manuversion", 0));
    }

    @Test
    public void batchVersionsFollowTheOrganizationOfEachOrder() {
        DynamicObject otherOrg = save("bos_org", "number", "ORG2");
        DynamicObject otherMaterial = save("bd_material", "number", "M2");
        DynamicObject own = version("2020-01-01", 100, null);
        // Belongs to another organization and material and has no quantity or date range, which
        // shows the batch query is not limited by them.
        DynamicObject other = save("pdm_manuversion", "createorg", otherOrg, "status", "C", "enable", "1",
            "material", otherMaterial);
        Set<DynamicObject> orders = new LinkedHashSet<>();
        // Two bills, each pairing its organization with its own material; neither has a
        // transaction type or quantity.
        for (DynamicObject[] orgAndMaterial : new DynamicObject[][] {{org, material}, {otherOrg, otherMaterial}}) {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pom_mftorder");
            bill.set("org", orgAndMaterial[0]);
            bill.getDynamicObjectCollection("treeentryentity").addNew().set("material", orgAndMaterial[1]);
            orders.add(bill);
        }

        Set<Object> ids = new HashSet<>();
        // Only the ids of the returned rows are compared, as a set, so the order of rows does not
        // matter.
        new MftOrderSetManuVersionHelper().getBatchManuVersionData(orders).forEach(row -> ids.add(row.get("id")));

        assertEquals(new HashSet<>(Arrays.asList(own.getPkValue(), other.getPkValue())), ids);
    }
}
