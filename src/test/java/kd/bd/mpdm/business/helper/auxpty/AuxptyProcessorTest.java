/*
 * Tests AuxptyProcessor, which turns a stored flexible auxiliary-property value into readable
 * text. Each key in the value's JSON is matched to a bd_auxproperty by flexfield and shown as
 * "name:value", with pairs joined by ";". Plain text values are shown as stored. Assistant-data
 * and base-data values are ids that are resolved to names, the base data through the entity named
 * by valuesource.
 */
package kd.bd.mpdm.business.helper.auxpty;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class AuxptyProcessorTest {

    private final AuxptyProcessor processor = new AuxptyProcessor();

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Saves a bd_flexauxprop holding the given JSON and returns its generated id.
     */
    private static long flexValue(String json) {
        return (Long) save("bd_flexauxprop", "value", json).getPkValue();
    }

    @Test
    public void namesAndValuesOfTextAssistantAndBaseDataProperties() {
        DynamicObject grade = save("bos_assistantdata_detail", "name", "一级");
        DynamicObject brand = save("bd_brand", "name", "金蝶");
        save("bd_auxproperty", "flexfield", "f1", "name", "颜色", "valuetype", "3");
        save("bd_auxproperty", "flexfield", "f2", "name", "等级", "valuetype", "2");
        save("bd_auxproperty", "flexfield", "f3", "name", "品牌", "valuetype", "1",
            "valuesource", save("bos_entityobject", "number", "bd_brand"));
        long one = flexValue("{\"f1\":\"红\",\"f2\":\"" + grade.getPkValue() + "\"}");
        long two = flexValue("{\"f3\":\"" + brand.getPkValue() + "\"}");
        // A value with an empty string has no properties to name.
        long blank = flexValue("");

        Auxpty auxpty = processor.getAuxptyName(one);
        assertEquals(String.valueOf(one), auxpty.getId());
        // Keys are named in JSON order: the text "f1" shows as stored, and "f2" resolves the
        // assistant-data id to its name.
        assertEquals("颜色:红;等级:一级", auxpty.getName());
        assertEquals(Arrays.asList("品牌:金蝶"), processor.getAuxptyNameList(two));

        Map<Long, String> names = processor.getAuxptyName(Arrays.asList(one, two, blank));
        assertEquals("颜色:红;等级:一级", names.get(one));
        assertEquals("品牌:金蝶", names.get(two));
        // The batch lookup leaves out the empty value, so only two of the three ids appear in the
        // map.
        assertEquals(2, names.size());

        assertEquals("", processor.getAuxptyName(blank).getName());
        // For an id with no stored value the list is empty, not null.
        assertTrue(processor.getAuxptyNameList(424242L).isEmpty());
    }
}
