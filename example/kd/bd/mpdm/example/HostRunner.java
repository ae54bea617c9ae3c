/*
 * Runs an event-service plugin or a scheduled task outside the server and reports its effects.
 * main reads the seed JSON, turns each object into a DynamicObject through toObject and fill, and
 * saves it. It then snapshots the store and builds the target by reflection. A plugin receives an
 * event made by toEvent; anything else has its two-argument execute, found by findExecute,
 * invoked. A second snapshot is compared with the first to print added, changed and deleted
 * objects, followed by the calls recorded in DispatchServiceHelper.CALLS and
 * OperationServiceHelper.CALLS.
 */
package kd.bd.mpdm.example;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Plays the platform's part: fills the store from a seed file, creates the event-service plugin or
 * schedule task named by its class name, hands it the event or the task parameters, and prints what
 * it returned, the objects it changed and the calls it made.
 *
 * <pre>
 * usage: HostRunner SEED.json CLASS [ARGS.json]
 *   SEED.json: {"entity": [{"field": value, ...}, ...], ...}; a value {"$ref": "entity", "id": 1} is a
 *              reference, a list of objects an entry, a "yyyy-MM-dd" text a date.
 *   ARGS.json: for a plugin, the event: {"operation": ..., "businesskeys": [...]} for an entity event,
 *              else {"eventNumber": ..., "source": ...}; for a task, its parameters.
 * </pre>
 */
public class HostRunner {

    public static void main(String[] args) throws Exception {
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        for (String entity : seed.keySet()) {
            for (Object item : seed.getJSONArray(entity)) {
                SaveServiceHelper.save(new DynamicObject[] {toObject(entity, (JSONObject) item)});
            }
        }
        // Taken after seeding so seed rows are not reported as added; keys are entity#primary key
        // and values the object's toString, so any field change shows as changed.
        Map<String, String> before = snapshot();
        // The third argument is parsed directly as JSON text; without it the event or task gets an
        // empty object.
        JSONObject params = args.length > 2 ? JSON.parseObject(args[2]) : new JSONObject();
        // The class needs an accessible no-argument constructor; reflection errors propagate out
        // of main.
        Object target = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Object result;
        // Plugins are recognised by type; anything else must expose an execute method taking two
        // arguments, or findExecute throws.
        if (target instanceof IEventServicePlugin) {
            result = ((IEventServicePlugin) target).handleEvent(toEvent(params));
        } else {
            Method execute = findExecute(target.getClass());
            // The parameters are copied into a plain LinkedHashMap before being handed to the
            // task.
            execute.invoke(target, RequestContext.get(), new LinkedHashMap<String, Object>(params));
            result = "(task executed)";
        }
        System.out.println("returned: " + result);
        Map<String, String> after = snapshot();
        for (Map.Entry<String, String> e : after.entrySet()) {
            // A key missing from the first snapshot yields null, which never equals a value, so
            // new objects print as added.
            if (!e.getValue().equals(before.get(e.getKey()))) {
                System.out.println((before.containsKey(e.getKey()) ? "changed: " : "added:   ") + e.getValue());
            }
        }
        // Keys present only in the first snapshot are objects the target deleted.
        before.keySet().stream().filter(k -> !after.containsKey(k)).forEach(k -> System.out.println("deleted: " + k));
        for (Object[] call : DispatchServiceHelper.CALLS) {
            // The first four slots of each record are joined into a path and the fifth is printed
            // as an argument array.
            System.out.println("service call: " + call[0] + "/" + call[1] + "/" + call[2] + "." + call[3]
                + Arrays.deepToString((Object[]) call[4]));
        }
        for (Object[] call : OperationServiceHelper.CALLS) {
            // Slot 0 and slot 1 are printed as operation and target, slot 2 as an array.
            System.out.println("operation: " + call[0] + " on " + call[1] + " " + Arrays.toString((Object[]) call[2]));
        }
    }

    private static Method findExecute(Class<?> cls) {
        for (Method m : cls.getMethods()) {
            // getMethods includes inherited public methods in no set order, so with several
            // two-argument execute overloads the one returned is not fixed.
            if ("execute".equals(m.getName()) && m.getParameterCount() == 2) {
                return m;
            }
        }
        throw new IllegalArgumentException(cls.getName() + " is neither an event-service plugin nor a task");
    }

    private static KDBizEvent toEvent(JSONObject params) {
        // Either key makes it an entity event; businesskeys is then read as a list of strings, so
        // an entity event needs it.
        if (params.containsKey("operation") || params.containsKey("businesskeys")) {
            EntityEvent event = new EntityEvent();
            event.setEntityNumber(params.getString("entityNumber"));
            event.setOperation(params.getString("operation"));
            event.setBusinesskeys(params.getJSONArray("businesskeys").toJavaList(String.class));
            event.setEventNumber(params.getString("eventNumber"));
            event.setSource(params.getString("source"));
            return event;
        }
        // A non-text source, such as an object, is serialized back to JSON text because KDBizEvent
        // takes the source as a string.
        String source = params.get("source") instanceof String ? params.getString("source") : JSON.toJSONString(params.get("source"));
        return new KDBizEvent(params.getString("eventNumber"), source);
    }

    private static DynamicObject toObject(String entity, JSONObject json) throws Exception {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) throws Exception {
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            // A list is an entry: each element becomes a new row of that collection, filled
            // recursively, and the key itself is not set.
            if (v instanceof JSONArray) {
                for (Object row : (JSONArray) v) {
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), (JSONObject) row);
                }
                continue;
            }
            // Any nested object is taken as a reference: a fresh object of the $ref entity
            // carrying only its id, e.g. {"$ref":"bd_material","id":1} gives a bd_material with id
            // 1.
            if (v instanceof JSONObject) {
                JSONObject ref = (JSONObject) v;
                DynamicObject refObj = BusinessDataServiceHelper.newDynamicObject(ref.getString("$ref"));
                refObj.set("id", ref.getLong("id"));
                v = refObj;
            } else if (v instanceof Integer) {
                v = ((Integer) v).longValue();
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                v = new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } else if (v instanceof BigDecimal || v instanceof Double) {
                v = new BigDecimal(v.toString());
            }
            obj.set(e.getKey(), v);
        }
    }

    private static Map<String, String> snapshot() {
        Map<String, String> all = new LinkedHashMap<>();
        for (String entity : MemoryStore.entityNames()) {
            List<DynamicObject> objs = new ArrayList<>(MemoryStore.loadAll(entity));
            for (DynamicObject obj : objs) {
                all.put(entity + "#" + obj.getPkValue(), obj.toString());
            }
        }
        return all;
    }
}
