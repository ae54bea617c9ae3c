/*
 * Tests the row validations of BomExpandConfigValBusiness on unsaved configuration entries. An
 * empty string means the rows pass, and a failure is recognised by a fragment of its message.
 */
package kd.bd.mpdm.business.bomExpandConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BomExpandConfigValBusinessTest {
    private final BomExpandConfigValBusiness business = new BomExpandConfigValBusiness();

    /**
     * The name is T followed by the id, so id 1 gives T1, the text the repeat message is checked
     * for.
     */
    private static DynamicObject bomType(long id, String purpose, String configType) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("pdm_bomtype");
        type.set("id", id);
        type.set("name", "T" + id);
        type.set("purpose", purpose);
        type.set("configtype", configType);
        return type;
    }

    /**
     * Each array holds a BOM type, a purpose and a priority; the priority goes through toString so
     * int literals become BigDecimal.
     */
    private static DynamicObjectCollection rows(Object[]... rows) {
        DynamicObjectCollection entry = BusinessDataServiceHelper.newDynamicObject("mpdm_bomexpandconfig")
            .getDynamicObjectCollection("entryentity");
        for (Object[] r : rows) {
            DynamicObject row = entry.addNew();
            row.set("bomtype", r[0]);
            row.set("purpose", r[1]);
            row.set("priority", new BigDecimal(r[2].toString()));
        }
        return entry;
    }

    @Test
    public void repeatedBomTypeAndPurposePriorityAreRejected() {
        // Type id 1 on two rows fails the type-repeat check, yet priority 1 under the different
        // purposes A and C passes.
        DynamicObjectCollection entry = rows(new Object[] {bomType(1, "A", "1"), "A", 1}, new Object[] {bomType(1, "A", "1"), "C", 1});
        assertTrue(business.bomTypeRepeatVal(entry).contains("T1"));
        assertEquals("", business.bomTypePriorityRepeatVal(entry));
        // Different types sharing purpose C and priority 2 pass the type check but fail the
        // priority check.
        entry = rows(new Object[] {bomType(1, "A", "1"), "C", 2}, new Object[] {bomType(2, "A", "1"), "C", 2});
        assertEquals("", business.bomTypeRepeatVal(entry));
        assertTrue(business.bomTypePriorityRepeatVal(entry).contains("订单"));
    }

    @Test
    public void configurationRowsMustShareOneConfigType() {
        DynamicObjectCollection same = rows(new Object[] {bomType(1, "B", "1"), "B", 1}, new Object[] {bomType(2, "B", "1"), "B", 2});
        assertEquals("", business.cpnfigTypeVal(same));
        // Config types 1 and 2 mixed in one entry are rejected, while 1 and 1 pass.
        DynamicObjectCollection mixed = rows(new Object[] {bomType(1, "B", "1"), "B", 1}, new Object[] {bomType(2, "B", "2"), "B", 2});
        assertTrue(business.cpnfigTypeVal(mixed).contains("同一种配置方式"));
    }
}
