/*
 * Runs ManuPersonMBPTask over manufacturing persons and checks the mbpratio it leaves on each of
 * them. setUp builds one department and one position. The tests store fmm_mbpratio rows for that
 * pair, each with either a fixed ratio or a schema of service-time tiers, then create persons, run
 * the task and reload each person's stored ratio. Ratios are compared with compareTo, so a result
 * such as 0.80 still matches 0.8.
 */
package kd.bd.mpdm.business.task;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ManuPersonMBPTaskTest {
    private DynamicObject dept;
    private DynamicObject position;

    @Before
    public void setUp() {
        MemoryStore.clear();
        dept = save("bos_adminorg");
        position = save("bos_position");
    }

    /**
     * The position goes into the person's "rank" field and the setUp department into
     * "currentsection", so every person built here can be matched by the ratio rows of that
     * department and position; passing null as rank gives a person with no position.
     */
    private DynamicObject person(DynamicObject rank, Date hiredate) {
        return save("mpdm_manuperson", "rank", rank, "currentsection", dept, "hiredate", hiredate);
    }

    /**
     * With fixedvalue true the tests expect the row's mbpratio itself on the person. With false,
     * the schema's tiers decide, and the row's own ratio of "0" is not expected anywhere.
     */
    private void ratio(boolean fixedvalue, String mbpratio, DynamicObject schema) {
        save("fmm_mbpratio", "department", dept, "position", position, "fixedvalue", fixedvalue,
            "mbpratio", new BigDecimal(mbpratio), "mbpschema", schema);
    }

    /** A schema of the unit with ratio 0.5 up to 1, 0.7 up to 3 and 0.9 up to 100 units. */
    private static DynamicObject schema(String unit) {
        DynamicObject schema = BusinessDataServiceHelper.newDynamicObject("fmm_mbpschema");
        schema.set("timelimitunit", unit);
        // Each row is {timelimit, mbpratio}, added in ascending order of the limit.
        String[][] rows = {{"1", "0.5"}, {"3", "0.7"}, {"100", "0.9"}};
        for (String[] row : rows) {
            DynamicObject entry = schema.getDynamicObjectCollection("entryentity").addNew();
            entry.set("timelimit", new BigDecimal(row[0]));
            entry.set("mbpratio", new BigDecimal(row[1]));
        }
        return save(schema);
    }

    /**
     * Moves the current time back by amount units of the Calendar field, so ago(Calendar.YEAR, 2)
     * is two years before now and ago(Calendar.MONTH, 2) is two months before now.
     */
    private static Date ago(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, -amount);
        return c.getTime();
    }

    /**
     * Reloads the person from MemoryStore by primary key instead of reading the object in hand, so
     * the value checked is the one the task stored.
     */
    private static BigDecimal mbpratio(DynamicObject person) {
        return MemoryStore.load("mpdm_manuperson", person.getPkValue()).getBigDecimal("mbpratio");
    }

    /**
     * Runs the task with the current RequestContext and an empty parameter map.
     */
    private static void runTask() {
        new ManuPersonMBPTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    public void fixedRatioOfPositionAndDepartmentIsWrittenToThePerson() {
        ratio(true, "0.8", null);
        DynamicObject person = person(position, ago(Calendar.YEAR, 2));
        DynamicObject noPosition = person(null, ago(Calendar.YEAR, 2));
        // This person starts at 0.3 and matches no ratio row, yet is expected to end at zero, so
        // the task must also reset persons it finds no ratio for.
        noPosition.set("mbpratio", new BigDecimal("0.3"));
        save(noPosition);
        runTask();
        assertEquals(0, new BigDecimal("0.8").compareTo(mbpratio(person)));
        assertEquals(0, BigDecimal.ZERO.compareTo(mbpratio(noPosition)));
    }

    @Test
    public void ratioOfAMissingSchemaIsZeroAndTheTaskGoesOn() {
        DynamicObject gone = schema("Y");
        ratio(false, "0", gone);
        // The ratio row still points at the deleted schema. This person is expected to get zero,
        // while the fixed-ratio person saved afterwards still gets 0.8, so one dangling schema
        // must not stop the run.
        MemoryStore.delete("fmm_mbpschema", gone.getPkValue());
        DynamicObject person = person(position, ago(Calendar.YEAR, 2));
        person.set("mbpratio", new BigDecimal("0.3"));
        save(person);
        DynamicObject fixedPosition = save("bos_position");
        save("fmm_mbpratio", "department", dept, "position", fixedPosition, "fixedvalue", true,
            "mbpratio", new BigDecimal("0.8"), "mbpschema", null);
        DynamicObject fixed = person(fixedPosition, ago(Calendar.YEAR, 2));
        runTask();
        assertEquals(0, BigDecimal.ZERO.compareTo(mbpratio(person)));
        assertEquals(0, new BigDecimal("0.8").compareTo(mbpratio(fixed)));
    }

    @Test
    public void schemaRatioFollowsServiceTimeInItsUnit() {
        // Worked through the tiers of unit "Y": two years falls under the limit of 3 and gives
        // 0.7; a hire date of today falls under the limit of 1 and gives 0.5; a person with no
        // hire date gets zero.
        ratio(false, "0", schema("Y"));
        DynamicObject twoYears = person(position, ago(Calendar.YEAR, 2));
        DynamicObject newcomer = person(position, new Date());
        DynamicObject noHiredate = person(position, null);
        runTask();
        assertEquals(0, new BigDecimal("0.7").compareTo(mbpratio(twoYears)));
        assertEquals(0, new BigDecimal("0.5").compareTo(mbpratio(newcomer)));
        assertEquals(0, BigDecimal.ZERO.compareTo(mbpratio(noHiredate)));

        // Calling setUp again clears the store and builds a new department and position, so the
        // month schema's ratio row is the only one for the second case.
        setUp();
        ratio(false, "0", schema("M"));
        DynamicObject twoMonths = person(position, ago(Calendar.MONTH, 2));
        runTask();
        // In unit "M", two months falls under the limit of 3 and gives 0.7, the same tier as two
        // years in unit "Y".
        assertEquals(0, new BigDecimal("0.7").compareTo(mbpratio(twoMonths)));
    }
}
