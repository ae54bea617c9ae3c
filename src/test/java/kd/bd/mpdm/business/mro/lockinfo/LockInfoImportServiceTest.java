/*
 * Tests the lock-info import service against an in-memory store. It checks that imported rows
 * become one lock per material and serial number, that rows with missing or unknown values raise a
 * business error, and that locks are deleted by source bill and bill type. setUp saves an org, a
 * material and a bill type before each test. row builds an import row that points at those
 * records, and locks reads back every saved mpdm_lockinfo record.
 */
package kd.bd.mpdm.business.mro.lockinfo;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LockInfoImportServiceTest {

    private Object orgId;
    private Object materialId;
    private Object billTypeId;

    @Before
    public void setUp() {
        // The store is emptied first so that locks left by an earlier test do not change the
        // counts asserted here.
        MemoryStore.clear();
        orgId = saved("bos_org", "O1");
        materialId = saved("bd_material", "M1");
        billTypeId = saved("bos_billtype", "BT1");
    }

    /**
     * Saves a record with the given number, enable "1" and status "C", and returns its generated
     * key; the tests use these keys as ids in the import rows.
     */
    private static Object saved(String entity, String number) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("enable", "1");
        obj.set("status", "C");
        save(obj);
        return obj.getPkValue();
    }

    /**
     * The entry id is given as the string "7", yet the first test reads the saved lock's
     * sourcebillentryid back as the long 7. The bill number is built from the bill id, so 100L
     * gives "SO-100".
     */
    private Map<String, Object> row(Object material, String sn, Object billId) {
        Map<String, Object> row = new HashMap<>();
        row.put("orgid", orgId);
        row.put("materialid", material);
        row.put("sn", sn);
        row.put("sourcebillid", billId);
        row.put("sourcebillentryid", "7");
        row.put("sourcebillno", "SO-" + billId);
        row.put("sourcebilltypeid", billTypeId);
        return row;
    }

    private static List<DynamicObject> locks() {
        return MemoryStore.loadAll("mpdm_lockinfo");
    }

    @Test
    public void importedRowsAreLockedOnceAndDeletedBySourceBill() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row(materialId, "SN1", 100L));
        rows.add(row(materialId, "SN1", 100L)); // same material and sn in the import
        rows.add(row(0L, "SN9", 100L)); // no material: skipped
        // Three rows go in, but the service is expected to keep only one lock: the duplicate
        // collapses and the row with material 0 is skipped.
        assertEquals("ok", LockInfoImportService.addLockInfo(rows));
        assertEquals(1, locks().size());
        DynamicObject lock = locks().get(0);
        // The lock number joins the material number and the serial number with a hyphen: M1 and
        // SN1 give "M1-SN1".
        assertEquals("M1-SN1", lock.getString("number"));
        assertEquals(orgId, lock.getDynamicObject("createorg").getPkValue());
        assertEquals(7L, lock.getLong("sourcebillentryid"));

        // already locked: not added again
        rows = new ArrayList<>();
        // SN1 is already locked from bill 100, so this row adds nothing.
        rows.add(row(materialId, "SN1", 200L));
        // The material id and the bill id are given as strings and the serial number is padded
        // with spaces, yet the lock is stored as "M1-SN2", so the serial number ends up trimmed.
        rows.add(row(String.valueOf(materialId), " SN2 ", "200"));
        LockInfoImportService.addLockInfo(rows);
        assertEquals(2, locks().size());

        // Only bill 100's lock goes; the SN2 lock from bill 200 stays.
        LockInfoImportService.deleteLockInfo(Collections.singletonList(100L), (Long) billTypeId);
        assertEquals(1, locks().size());
        assertEquals("M1-SN2", locks().get(0).getString("number"));
    }

    @Test
    public void missingOrUnknownValuesAreErrors() {
        // The four bad rows are a blank bill number, a material id that is not stored, a bill type
        // id that is not stored, and a material given as text that is not a number.
        Map<String, Object> noBillNo = row(materialId, "SN1", 100L);
        noBillNo.put("sourcebillno", " ");
        Map<String, Object> unknownMaterial = row(424242L, "SN1", 100L);
        Map<String, Object> unknownBillType = row(materialId, "SN1", 100L);
        unknownBillType.put("sourcebilltypeid", 424242L);
        Map<String, Object> notANumber = row("M1", "SN1", 100L);
        for (Map<String, Object> bad : new Map[] {noBillNo, unknownMaterial, unknownBillType, notANumber}) {
            try {
                LockInfoImportService.addLockInfo(Collections.singletonList(bad));
                fail(bad.toString());
            } catch (KDBizException expected) {
                // Each failing import must leave no lock behind.
                assertTrue(locks().isEmpty());
            }
        }
        try {
            // Bill type 0 is rejected, and the message must mention the type.
            LockInfoImportService.deleteLockInfo(Collections.singletonList(100L), 0L);
            fail();
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("类型"));
        }
    }
}
