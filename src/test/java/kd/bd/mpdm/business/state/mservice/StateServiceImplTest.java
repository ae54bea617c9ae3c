/*
 * Exercises the state service through DispatchServiceHelper. A rule names a target project state
 * and holds three kinds of rows. mm rows check bills with formulas and filters, bt rows name a
 * business service and method to call with a parameter, and bc rows hold control settings. A
 * scheme groups rules with a priority, an enabled flag and a strategy whose condition picks
 * projects. setUp registers ProjectStateService under cloud "pm" and app "pmpd"; it queues every
 * call it receives, and the tests poll that queue with a five-second timeout. Results come back as
 * a map whose errorList holds messages with the ids that failed.
 */
package kd.bd.mpdm.business.state.mservice;

import static kd.bd.mpdm.business.TestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class StateServiceImplTest {
    private static final String BILL = "pmpd_project";
    private static final String TASK = "pmpd_task";

    /** The business service a rule's automatic action calls (cloud pm, app pmpd), as another app would answer. */
    public static class ProjectStateService {
        /**
         * Static, so the registered instance and the tests share one queue; setUp clears it before
         * each test.
         */
        static final BlockingQueue<Map<String, Object>> CALLS = new LinkedBlockingQueue<>();

        public Map<String, Object> updateState(Map<String, Object> param) {
            CALLS.add(param);
            return param;
        }
    }

    /**
     * Keeps one bos_entityobject per number so that rule rows and strategies for the same bill
     * point at one record. It is cleared with the store in setUp.
     */
    private static final Map<String, DynamicObject> ENTITY_OBJECTS = new HashMap<>();
    private DynamicObject started;
    private DynamicObject closed;

    @Before
    public void setUp() {
        MemoryStore.clear();
        ProjectStateService.CALLS.clear();
        ENTITY_OBJECTS.clear();
        DispatchServiceHelper.register("pm", "pmpd", "ProjectStateService", new ProjectStateService());
        started = save(obj("mpdm_projectstate", "number", "start"));
        closed = save(obj("mpdm_projectstate", "number", "close"));
    }

    @Test
    public void stateChangeChecksBillsAndCallsTheRuleService() throws Exception {
        DynamicObject rule = rule(started);
        // Formula check: rich gives 200 * 2 - 100 = 300 >= 100 and passes, while poor gives 50 * 2
        // - 100 = 0 and fails with the rule-condition error. Both projects meet the scheme
        // condition budget > 0.
        mm(rule, BILL, "{\"expression\":\"budget * 2 - 100 >= 100\"}", null, null);
        // The JSON parameter's reason comes back in the call map, next to projectIds and
        // projectStateId.
        bt(rule, "{\"reason\":\"op\"}");
        scheme(1, "{\"expression\":\"budget > 0\"}", save(rule));
        long rich = project(200, closed);
        long poor = project(50, closed);

        Map<String, Object> result = stateChange("start", rich, poor);

        Map<String, Object> call = ProjectStateService.CALLS.poll(5, TimeUnit.SECONDS);
        assertEquals(set(rich), call.get("projectIds"));
        assertEquals(started.getPkValue(), call.get("projectStateId"));
        assertEquals("op", call.get("reason"));
        assertEquals(set(poor), errorIds(result, "不满足规则条件。"));
    }

    @Test
    public void billsAllMeetingTheCurrentBillRuleGiveNoError() throws Exception {
        DynamicObject rule = rule(started);
        mm(rule, BILL, "{\"expression\":\"budget * 2 - 100 >= 100\"}", null, null);
        bt(rule, null);
        // An empty scheme condition, with both projects passing the formula (300 and 500), gives
        // one call for both and an empty error list.
        scheme(1, "", save(rule));
        long rich = project(200, closed);
        long richer = project(300, closed);

        Map<String, Object> result = stateChange("start", rich, richer);

        assertEquals(set(rich, richer), ProjectStateService.CALLS.poll(5, TimeUnit.SECONDS).get("projectIds"));
        assertTrue(String.valueOf(result.get("errorList")), ((List<?>) result.get("errorList")).isEmpty());
    }

    @Test
    public void billsGoToTheFirstMatchingEnabledSchemeByPriority() throws Exception {
        // Priority 1 (budget > 100) must win over priority 2 (budget > 0), and the priority-0
        // scheme is disabled. So 500 goes to the high scheme, 50 to the low one, and 0 matches no
        // scheme. The low rule has no parameter, so its call's scheme reads as "null".
        DynamicObject low = save(bt(rule(started), null));
        DynamicObject high = save(bt(rule(started), "{\"scheme\":\"high\"}"));
        scheme(2, "{\"expression\":\"budget > 0\"}", low);
        scheme(1, "{\"expression\":\"budget > 100\"}", high);
        DynamicObject disabled = scheme(0, "", high);
        disabled.set("enable", "0");
        save(disabled);
        long big = project(500, closed);
        long small = project(50, closed);
        long none = project(0, closed);

        // The operation key is in upper case while the state number is "start", and the changes
        // still go through.
        Map<String, Object> result = stateChange("START", big, small, none);

        Map<String, Set<?>> idsByScheme = new HashMap<>();
        // The two calls may arrive in either order, so they are keyed by the scheme value from
        // their parameter.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> call = ProjectStateService.CALLS.poll(5, TimeUnit.SECONDS);
            idsByScheme.put(String.valueOf(call.get("scheme")), (Set<?>) call.get("projectIds"));
        }
        assertEquals(set(big), idsByScheme.get("high"));
        assertEquals(set(small), idsByScheme.get("null"));
        assertEquals(set(none), errorIds(result, "未找到符合策略的项目状态方案。"));

        // No scheme is defined for the task bill, so every id comes back under the no-scheme
        // error.
        Map<String, Object> noScheme = stateChange("start", TASK, set(big));
        assertEquals(set(big), errorIds(noScheme, "未找到相应项目状态方案。"));
    }

    @Test
    public void allScopeCheckOnLinkedBillsStopsTheChangeWithTheTip() throws Exception {
        DynamicObject rule = rule(started);
        // The first row requires progress 100 only for type-A tasks, so done's type-B task T2 at
        // progress 0 is ignored and unfinished's T3 at 50 fails. The second row fails overspent's
        // T4 at cost 2000 with the custom tip, and ${billno} is replaced by the bracketed bill
        // number, giving "任务[T4]超支".
        mm(rule, TASK, "{\"expression\":\"progress = 100\"}", "{\"expression\":\"tasktype = 'A'\"}", null);
        mm(rule, TASK, "{\"expression\":\"cost <= 1000\"}", null, "任务${billno}超支");
        bt(rule, null);
        scheme(1, "", save(rule));
        long done = project(1, closed);
        long unfinished = project(1, closed);
        long overspent = project(1, closed);
        task(done, "T1", "A", 100, 10);
        task(done, "T2", "B", 0, 10);
        task(unfinished, "T3", "A", 50, 10);
        task(overspent, "T4", "A", 100, 2000);

        Map<String, Object> result = stateChange("start", done, unfinished, overspent);

        assertEquals(set(done), ProjectStateService.CALLS.poll(5, TimeUnit.SECONDS).get("projectIds"));
        assertEquals(set(unfinished), errorIds(result, "不满足规则条件。"));
        assertEquals(set(overspent), errorIds(result, "任务[T4]超支"));
    }

    @Test
    public void controlRulesOfEachBillsCurrentState() {
        DynamicObject startRule = rule(started);
        // Only the rule for started carries a control row, so the running project gets that row's
        // settings, and the stopped project, whose state is closed, gets an empty list.
        DynamicObject bc = startRule.getDynamicObjectCollection("bcentryentity").addNew();
        bc.set("bcbill", "pm_purapplybill");
        bc.set("bcmatchattribute", "project");
        bc.set("bcconditionalfilter_tag", "{\"expression\":\"qty > 0\"}");
        bc.set("bccontroltype", "A");
        bc.set("bcoperationobject", "submit");
        bc.set("bcmethod", "forbid");
        scheme(1, "", save(startRule), save(rule(closed)));
        long running = project(1, started);
        long stopped = project(1, closed);

        Map<String, Object> result = DispatchServiceHelper.invokeBizService("bd", "mpdm", "StateService",
            "getStateControlRules", BILL, set(running, stopped));

        Map<?, ?> data = (Map<?, ?>) result.get("data");
        List<?> rules = (List<?>) data.get(running);
        assertEquals(1, rules.size());
        Map<?, ?> control = (Map<?, ?>) rules.get(0);
        assertEquals("pm_purapplybill", control.get("bcbill"));
        assertEquals("{\"expression\":\"qty > 0\"}", control.get("bcconditionalfilter_tag"));
        assertEquals("forbid", control.get("bcmethod"));
        assertTrue(((List<?>) data.get(stopped)).isEmpty());
        assertNull(result.get("stateScheme"));
        assertTrue(((List<?>) result.get("errorList")).isEmpty());
    }

    /**
     * Collects the varargs ids into a set and targets the project bill.
     */
    private Map<String, Object> stateChange(String operationKey, long... ids) {
        Set<Long> set = new HashSet<>();
        for (long id : ids) {
            set.add(id);
        }
        return stateChange(operationKey, BILL, set);
    }

    private static Map<String, Object> stateChange(String operationKey, String bill, Set<Long> ids) {
        return DispatchServiceHelper.invokeBizService("bd", "mpdm", "StateService", "StateChange", operationKey, bill, ids);
    }

    @SuppressWarnings("unchecked")
    private static Set<?> errorIds(Map<String, Object> result, String msg) {
        for (Map<String, Object> error : (List<Map<String, Object>>) result.get("errorList")) {
            if (msg.equals(error.get("error_msg")) && !((Set<?>) error.get("error_ids")).isEmpty()) {
                return new HashSet<>((Set<?>) error.get("error_ids"));
            }
        }
        return null;
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    private static DynamicObject obj(String entity, String field, Object value) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set(field, value);
        return obj;
    }

    private static DynamicObject entityObject(String number) {
        return ENTITY_OBJECTS.computeIfAbsent(number, n -> save(obj("bos_entityobject", "number", n)));
    }

    private static DynamicObject rule(DynamicObject state) {
        DynamicObject rule = obj("mpdm_staterule", "name", "rule");
        rule.set("bill", BILL);
        rule.set("billfield", "projectstate");
        rule.set("billstate", state);
        rule.getDynamicObjectCollection("mmentryentity");
        rule.getDynamicObjectCollection("btentryentity");
        rule.getDynamicObjectCollection("bcentryentity");
        return rule;
    }

    private static void mm(DynamicObject rule, String bill, String formula, String filter, String tip) {
        DynamicObject mm = rule.getDynamicObjectCollection("mmentryentity").addNew();
        mm.set("mmbill", entityObject(bill));
        mm.set("calculationformula_tag", formula);
        mm.set("conditionalfilter_tag", filter);
        mm.set("inspectionscope", "A");
        mm.set("matchattribute", "project");
        // istip is true only when a custom tip is given.
        mm.set("istip", tip != null);
        mm.set("customtip", tip);
    }

    /**
     * Returns the rule, not the new row, so calls can be chained as save(bt(rule(...), ...)).
     */
    private static DynamicObject bt(DynamicObject rule, String parameter) {
        DynamicObject bt = rule.getDynamicObjectCollection("btentryentity").addNew();
        bt.set("btcloud", save(obj("bos_devportal_bizcloud", "number", "PM")));
        bt.set("btapp", save(obj("bos_devportal_bizapp", "number", "pmpd")));
        bt.set("bttriggerevent", "ProjectStateService");
        bt.set("btmethod", "updateState");
        bt.set("parameter", parameter);
        return rule;
    }

    /**
     * Every call saves a new strategy for the project bill carrying the given condition, then an
     * open, enabled scheme listing the rules in order.
     */
    private static DynamicObject scheme(int priority, String condition, DynamicObject... rules) {
        DynamicObject strategy = obj("mpdm_statestrategy", "bill", entityObject(BILL));
        strategy.set("condition_tag", condition);
        DynamicObject scheme = obj("mpdm_statescheme", "name", "scheme" + priority);
        scheme.set("priority", priority);
        scheme.set("statestrategy", save(strategy));
        scheme.set("open", true);
        scheme.set("status", "C");
        scheme.set("enable", "1");
        for (DynamicObject rule : rules) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("staterule", rule);
        }
        return save(scheme);
    }

    private static long project(int budget, DynamicObject state) {
        DynamicObject project = obj(BILL, "budget", new BigDecimal(budget));
        project.set("projectstate", state);
        return (Long) save(project).getPkValue();
    }

    private static void task(long project, String billno, String type, int progress, int cost) {
        DynamicObject task = obj(TASK, "billno", billno);
        // The task's project field links it to the saved project; the mm rows use matchattribute
        // "project" to link tasks to the projects being changed.
        task.set("project", BusinessDataServiceHelper.loadSingle(project, BILL));
        task.set("tasktype", type);
        task.set("progress", new BigDecimal(progress));
        task.set("cost", new BigDecimal(cost));
        save(task);
    }
}
