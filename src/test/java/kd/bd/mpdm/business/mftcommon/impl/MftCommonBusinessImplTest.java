/*
 * Tests MftCommonBusinessImpl against an in-memory store in three areas: how audited stock rows
 * are grouped under a composite key, which push rule id is chosen and how push failure messages
 * are collected, and how quantities are converted between units and rounded to a unit's precision.
 * Each test starts from an empty store. The stock helper saves one bill for order MO-1 holding a
 * single row.
 */
package kd.bd.mpdm.business.mftcommon.impl;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftCommonBusinessImplTest {

    private final MftCommonBusinessImpl service = new MftCommonBusinessImpl();

    @Before
    public void setUp() {
        // Clearing the store keeps bills saved by one test out of another test's queries.
        MemoryStore.clear();
    }

    /**
     * Saves a stock bill for order MO-1 with the given bill status and one row of processseq 1;
     * qty is parsed as a BigDecimal so amounts compare by value and scale.
     */
    private static void stock(String status, DynamicObject material, String oprno, String qty) {
        DynamicObject stock = BusinessDataServiceHelper.newDynamicObject("pom_mftstock");
        stock.set("orderno", "MO-1");
        stock.set("billstatus", status);
        DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
        row.set("materielmasterid", material);
        row.set("oprno", oprno);
        row.set("processseq", "1");
        row.set("demandqty", new BigDecimal(qty));
        save(stock);
    }

    @Test
    public void auditedStockOfAnOrderIsGroupedByMaterialOperationAndConfiguration() {
        DynamicObject material = save("bd_material", "number", "M-1");
        stock("C", material, "10", "4");
        stock("C", material, "10", "6");
        stock("C", material, "20", "1");
        // Status A is not audited, so its 99 must not land in any group; the three C bills give
        // two groups.
        stock("A", material, "10", "99");

        Map<String, List<Map<String, Object>>> stocks = service.getStockData("MO-1");

        // The key joins material id, oprno, processseq and a trailing 0 with underscores; both
        // oprno 10 rows share it, holding 4 and 6 in save order, so index 1 is 6.
        String key = material.getPkValue() + "_10_1_0";
        assertEquals(2, stocks.size());
        assertEquals(2, stocks.get(key).size());
        assertEquals(new BigDecimal("6"), stocks.get(key).get(1).get("qty"));
        assertEquals(1, stocks.get(material.getPkValue() + "_20_1_0").size());
    }

    @Test
    public void pushTakesTheGivenRuleElseTheCommonOneAndReportsOnlyFailedBills() {
        // Rule id "0" falls back to a fixed id, any other id is kept, and a target with no rule to
        // fall back on gets null.
        assertEquals("919547717489881088",
            service.genPushArgs("pom_mftstock", "im_mdc_mftproorder", "0").getRuleId());
        assertEquals("42", service.genPushArgs("pom_mftstock", "im_mdc_mftproorder", "42").getRuleId());
        assertNull(service.genPushArgs("pom_mftstock", "im_mdc_mftmanuinbill", null).getRuleId());

        ConvertOperationResult result = new ConvertOperationResult();
        result.setMessage("push:");
        SourceBillReport ok = new SourceBillReport();
        SourceBillReport failed = new SourceBillReport();
        failed.setFailMessage("no rows");
        result.getBillReports().addAll(Arrays.asList(ok, failed));
        // The result starts with the message and appends only fail messages; the report without
        // one adds nothing.
        assertEquals("push:no rows", service.getErrByRes(result));
    }

    @Test
    public void unitQuantitiesFollowTheUnitsConversionAndRounding() {
        DynamicObject piece = save("bd_measureunits", "precision", 0, "precisionaccount", "2");
        DynamicObject box = save("bd_measureunits", "precision", 1, "precisionaccount", "1");
        DynamicObject material = save("bd_material", "baseunit", piece);
        // one box holds 12 pieces
        save("bd_multimeasureunit", "materialid", material, "measureunitid", box, "baseunit", piece,
            "numerator", new BigDecimal("12"), "denominator", BigDecimal.ONE);

        // 25 pieces / 12 = 2.083..., shown with the box's one decimal as 2.1; 3 boxes * 12 = 36
        // pieces at zero decimals.
        assertEquals(new BigDecimal("2.1"), service.getQtyByUnit(material, piece, box, new BigDecimal("25")));
        assertEquals(new BigDecimal("36"), service.getQtyByUnit(material, box, piece, new BigDecimal("3")));
        // Piece has precision 0 and account "2", so 2.9 becomes 2 with the fraction dropped; box
        // has precision 1 and account "1", so 2.95 becomes 3.0, rounded half up.
        assertEquals(new BigDecimal("2"), service.processPrecision(new BigDecimal("2.9"), piece));
        assertEquals(new BigDecimal("3.0"), service.processPrecision(new BigDecimal("2.95"), box));
    }
}
