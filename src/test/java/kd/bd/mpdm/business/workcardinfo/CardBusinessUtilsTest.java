/*
 * Checks three lookups of CardBusinessUtils. The first builds the list of model-one values from
 * t_mpdm_mrtype rows written by SQL on the scm route. The second finds the next version number
 * from a version rule and its serial. The third finds the highest card material command version
 * and the entries of one command, grouped by material and professional. setUp empties both
 * MemoryStore and t_mpdm_mrtype before each test.
 */
package kd.bd.mpdm.business.workcardinfo;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CardBusinessUtilsTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
        DB.execute(DBRoute.of("scm"), "delete from t_mpdm_mrtype");
    }

    @Test
    public void modelOneListOfAuditedEnabledTypes() {
        // Columns in order: id, model one, model, enable flag, status.
        String sql = "insert into t_mpdm_mrtype (fid, fmodelone, fmodelmpdone, fenable, fstatus) values (?, ?, ?, ?, ?)";
        DB.execute(DBRoute.of("scm"), sql, new Object[] {1L, "A320-200", "A320", "1", "C"});
        DB.execute(DBRoute.of("scm"), sql, new Object[] {2L, "A320-200", "A320", "1", "C"});
        DB.execute(DBRoute.of("scm"), sql, new Object[] {3L, "A320-100", "A320", "0", "C"});
        DB.execute(DBRoute.of("scm"), sql, new Object[] {4L, "B737-800", "B737", "1", "C"});
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("mpdm_materialtype");
        // A material type with no modelmpdone is expected to give an empty list.
        assertTrue(CardBusinessUtils.getModelOneList(type).isEmpty());
        type.set("modelmpdone", "A320");
        List<Map<String, Object>> models = CardBusinessUtils.getModelOneList(type);
        // Of the four rows, only A320 rows with enable "1" and status "C" count. Rows 1 and 2
        // share A320-200 and come back as one entry; row 3 is disabled, and row 4 belongs to B737.
        assertEquals(1, models.size());
        assertEquals("A320-200", models.get(0).get("modelone"));
    }

    @Test
    public void nextVersionFromTheRuleOfTheEntity() {
        // The serial numbers 01, 02 and 03 are added in that order. The field name "serialumber"
        // is used as the entity spells it.
        DynamicObject serial = BusinessDataServiceHelper.newDynamicObject("mpdm_versionserial");
        for (String number : Arrays.asList("01", "02", "03")) {
            serial.getDynamicObjectCollection("serialentry").addNew().set("serialumber", number);
        }
        save(serial);
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("mpdm_versiongeneraterule");
        rule.set("scope", "mpdm_cardmatcommand");
        rule.set("status", "C");
        rule.set("enable", "1");
        // The rule has two entries: a type "A" constant "V" with separator ".", followed by the
        // serial, so each version reads "V" + "." + serial number.
        DynamicObject constant = rule.getDynamicObjectCollection("ruleentry").addNew();
        constant.set("type", "A");
        constant.set("contchar", "V");
        constant.set("separator", ".");
        rule.getDynamicObjectCollection("ruleentry").addNew().set("versionserial", serial);
        save(rule);

        // Worked: with no current version the first serial gives V.01. V.02 is followed by V.03.
        // V.03 is the last serial, so it gives "". An entity with no rule also gives "".
        assertEquals("V.01", CardBusinessUtils.getVersion("mpdm_cardmatcommand", ""));
        assertEquals("V.03", CardBusinessUtils.getVersion("mpdm_cardmatcommand", "V.02"));
        assertEquals("", CardBusinessUtils.getVersion("mpdm_cardmatcommand", "V.03"));
        assertEquals("", CardBusinessUtils.getVersion("mpdm_mrocardroute", ""));
    }

    @Test
    public void maxVersionOfTheCardAndItsEntryMap() {
        DynamicObject card = save("mpdm_workcard");
        Long orgId = 10L;
        DynamicObject material = save("bd_material");
        DynamicObject professional = save("mpdm_professiona");
        DynamicObject latest = null;
        // Each triple is {version, status, enable}. V3 is not audited (status A) and V4 is
        // disabled, which leaves V2 and V10 as candidates.
        for (String[] v : new String[][] {{"V2", "C", "1"}, {"V10", "C", "1"}, {"V3", "A", "1"}, {"V4", "C", "0"}}) {
            DynamicObject cmd = BusinessDataServiceHelper.newDynamicObject("mpdm_cardmatcommand");
            cmd.set("workcard", card);
            cmd.set("createorg", orgId);
            cmd.set("modelmpdone", "A320");
            cmd.set("version", v[0]);
            cmd.set("status", v[1]);
            cmd.set("enable", v[2]);
            // Both entry rows of a command share the same material and professional.
            for (int i = 0; i < 2; i++) {
                DynamicObject row = cmd.getDynamicObjectCollection("entryentity").addNew();
                row.set("entrymaterial", material);
                row.set("entryprofessiona", professional);
                row.set("validdate", new Date(0));
                row.set("invaliddate", new Date());
            }
            save(cmd);
            // latest is only set while it is still null, so it keeps the first command saved, the
            // V2 one.
            latest = latest == null ? cmd : latest;
        }
        Long cardId = (Long) card.getPkValue();
        // versions compare as text, as the code does: "V2" after "V10"
        assertEquals("V2", CardBusinessUtils.getCardMaterialMaxVersion(orgId, cardId, "A320", 0L));
        // No command has model B737, and none belongs to org 11, so both lookups are expected to
        // give "".
        assertEquals("", CardBusinessUtils.getCardMaterialMaxVersion(orgId, cardId, "B737", null));
        assertEquals("", CardBusinessUtils.getCardMaterialMaxVersion(11L, cardId, null, null));

        Map<String, List<Map<String, Object>>> entries =
            CardBusinessUtils.getCardMaterialCmdEntryMap((Long) latest.getPkValue());
        // Entries are keyed by material primary key + "_" + professional primary key. The two rows
        // share one key, giving one key with two rows.
        List<Map<String, Object>> rows = entries.get(material.getPkValue() + "_" + professional.getPkValue());
        assertEquals(1, entries.size());
        assertEquals(2, rows.size());
        // Each row map carries the command entry's primary key as "entryID" and keeps its
        // validdate.
        assertEquals(latest.getDynamicObjectCollection("entryentity").get(0).getPkValue(), rows.get(0).get("entryID"));
        assertEquals(new Date(0), rows.get(0).get("validdate"));
    }
}
