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
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return save(obj);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** The given day of March 2026, at midnight. */
    public static Date day(int dayOfMarch) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, dayOfMarch);
        return c.getTime();
    }

    /** A component-list row that uses 2 of the unit a piece (standard quantity given). */
    public static DynamicObject componentRow(DynamicObject stock, DynamicObject unit, BigDecimal standQty) {
        DynamicObject row = stock.getDynamicObjectCollection("stockentry").addNew();
        row.set("materialunitid", unit);
        row.set("qtytype", "A");
        row.set("useratio", new BigDecimal(100));
        row.set("qtynumerator", new BigDecimal(2));
        row.set("qtydenominator", BigDecimal.ONE);
        row.set("standqty", standQty);
        return row;
    }
}
