/*
 * Checks ProcessReportUpgradeServiceHelper.upgradeMaterialMasterid against the scm database.
 * t_bd_materialmftinfo maps a material to its master id, and each named report entry table is
 * expected to get fmaterielmasterid filled from that map. As the assertions read them, an entry
 * row holds its entry id, its material id and its current master id.
 */
package kd.bd.mpdm.business.upgrade;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ProcessReportUpgradeServiceHelperTest {
    private static final DBRoute SCM = DBRoute.of("scm");

    /**
     * Both tables are emptied before each test, so only the rows inserted by the test are seen.
     */
    @Before
    public void setUp() {
        DB.execute(SCM, "delete from t_bd_materialmftinfo");
        DB.execute(SCM, "delete from t_sfc_processreportentry");
    }

    /**
     * Reads the master id of a single entry row; the try block closes the data set after reading.
     */
    private static long masterId(long entryId) {
        try (DataSet ds = DB.queryDataSet("test", SCM,
            "select fmaterielmasterid from t_sfc_processreportentry where fentryid = ?", new Object[] {entryId})) {
            return ds.next().getLong("fmaterielmasterid");
        }
    }

    @Test
    public void reportRowsGetTheirMaterialsMasterId() {
        DB.execute(SCM, "insert into t_bd_materialmftinfo values (1, 100), (2, 200)");
        // material 3 was deleted; row 13 already has its master id
        DB.execute(SCM, "insert into t_sfc_processreportentry values (10, 1, 0), (11, 2, 0), (12, 3, 0), (13, 1, 555)");
        ProcessReportUpgradeServiceHelper.upgradeMaterialMasterid(new String[] {"t_sfc_processreportentry"});
        // Rows 10 and 11 take 100 and 200 from materials 1 and 2. Row 12 is expected to stay 0,
        // and row 13 to keep 555 instead of 100.
        assertEquals(100L, masterId(10));
        assertEquals(200L, masterId(11));
        assertEquals(0L, masterId(12));
        assertEquals(555L, masterId(13));
    }
}
