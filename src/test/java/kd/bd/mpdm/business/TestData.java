package kd.bd.mpdm.business;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data saved through the platform's own calls. */
public final class TestData {
    private TestData() {
    }

    /** A new object of the entity with the given field/value pairs, saved. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments alternate field name and value; names must be Strings, and an odd count throws
        // on the last name.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(obj);
    }

    public static DynamicObject save(DynamicObject obj) {
        // Returns the instance passed in, so callers keep using the saved object.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The given day of March 2026, at midnight. */
    public static Date day(int dayOfMarch) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time and milliseconds, so the result is exactly midnight; a day past
        // 31 rolls into April, e.g. 32 gives 1 April.
        c.clear();
        c.set(2026, Calendar.MARCH, dayOfMarch);
        return c.getTime();
    }

    /** A component-list row that uses 2 of the unit a piece (standard quantity given). */
    public static DynamicObject componentRow(DynamicObject stock, DynamicObject unit, BigDecimal standQty) {
        // The row is appended to the stock bill, which is not saved here.
        DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
        row.set("materialunitid", unit);
        row.set("qtytype", "A");
        row.set("useratio", new BigDecimal(100));
        // Numerator 2 over denominator 1 is the 2 of the unit per piece.
        row.set("qtynumerator", new BigDecimal(2));
        row.set("qtydenominator", BigDecimal.ONE);
        row.set("standqty", standQty);
        return row;
    }

    /** An audited order of the entity (not saved yet). */
    public static DynamicObject auditedOrder(String entity, String billno, DynamicObject org, DynamicObject type) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        order.set("billno", billno);
        order.set("billstatus", "C");
        order.set("org", org);
        order.set("transactiontype", type);
        return order;
    }

    /** A new main-product entry row of the order: open, of the qty, nothing reported or stocked. */
    public static DynamicObject openEntry(DynamicObject order, DynamicObject master, DynamicObject unit, int qty) {
        DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
        // Each call saves a new bd_materialmftinfo row for the master.
        entry.set("material", save("bd_materialmftinfo", "masterid", master));
        entry.set("materielmasterid", master);
        entry.set("producttype", "C");
        entry.set("unit", unit);
        entry.set("baseunit", unit);
        entry.set("qty", BigDecimal.valueOf(qty));
        entry.set("baseqty", BigDecimal.valueOf(qty));
        // Zero reported and stocked quantities keep the entry fully open.
        entry.set("rptqty", BigDecimal.ZERO);
        entry.set("stockqty", BigDecimal.ZERO);
        entry.set("bizstatus", "A");
        entry.set("taskstatus", "A");
        return entry;
    }
}
