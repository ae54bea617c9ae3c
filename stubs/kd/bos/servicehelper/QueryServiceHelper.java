// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// Queries run over the in-memory store: flat rows named by the select list ("path alias" or
// "path as alias"), one per entry row when entry fields are selected.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        Result result = run(entityName, selectFields, filters, orderBy, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Object[] values : result.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                row.set(result.fields.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !run(entityName, "id", filters, null, 1).rows.isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * The whole result is built in memory before it is wrapped, unlike the platform, whose DataSet
     * reads rows from the database and is to be closed after use.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBy, int top) {
        Result result = run(entityName, selectFields, filters, orderBy, top);
        return new DataSet(result.fields, result.rows);
    }

    private static final class Result {
        private final List<String> fields = new ArrayList<>();
        private final List<Object[]> rows = new ArrayList<>();
    }

    private static Result run(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType headType = EntityMetadataCache.getDataEntityType(entityName);
        List<String> paths = new ArrayList<>();
        List<String> funcs = new ArrayList<>();
        Result result = new Result();
        for (String item : splitTop(selectFields == null ? "id" : selectFields)) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?");
            String expr = parts[0];
            String func = null;
            int open = expr.indexOf('(');
            if (open > 0 && expr.endsWith(")")) {
                func = expr.substring(0, open).toLowerCase();
                expr = expr.substring(open + 1, expr.length() - 1).trim();
            }
            paths.add(expr);
            funcs.add(func);
            result.fields.add(parts.length > 1 ? parts[parts.length - 1] : parts[0]);
        }
        // the chains of entries named by the select list, each joined as a left join: one row per
        // combination of their rows (sibling entries crossed), an empty entry giving one row of blanks
        List<List<String>> chains = new ArrayList<>();
        for (String path : paths) {
            List<String> c = entryChain(headType, path);
            if (!c.isEmpty() && !chains.contains(c)) {
                chains.add(c);
            }
        }
        chains.removeIf(c -> chains.stream().anyMatch(o -> o.size() > c.size() && o.subList(0, c.size()).equals(c)));
        List<Object[]> keyed = new ArrayList<>();
        for (DynamicObject head : MemoryStore.loadAll(entityName)) {
            if (!QFilter.matchesAll(filters, head, Collections.emptyMap())) {
                continue;
            }
            for (Map<String, DynamicObject> bound : bindings(head, chains, 0, 0, new HashMap<>())) {
                if (!QFilter.matchesAll(filters, head, bound)) {
                    continue;
                }
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = value(headType, head, paths.get(i), funcs.get(i), bound);
                }
                keyed.add(new Object[] {row, sortKeys(orderBy, result.fields, row, headType, head, bound)});
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] orders = orderBy.split(",");
            keyed.sort(new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    Object[] ka = (Object[]) a[1];
                    Object[] kb = (Object[]) b[1];
                    for (int i = 0; i < orders.length; i++) {
                        int c = QFilter.compare(ka[i], kb[i]);
                        if (orders[i].trim().toLowerCase().endsWith(" desc")) {
                            c = -c;
                        }
                        if (c != 0) {
                            return c;
                        }
                    }
                    return 0;
                }
            });
        }
        if (funcs.stream().allMatch("max"::equals)) {
            // an aggregate with no group by: one row of the largest values
            Object[] max = new Object[paths.size()];
            for (Object[] k : keyed) {
                Object[] row = (Object[]) k[0];
                for (int i = 0; i < max.length; i++) {
                    if (row[i] != null && (max[i] == null || QFilter.compare(row[i], max[i]) > 0)) {
                        max[i] = row[i];
                    }
                }
            }
            result.rows.add(max);
            return result;
        }
        for (Object[] k : keyed) {
            if (top >= 0 && result.rows.size() >= top) {
                break;
            }
            result.rows.add((Object[]) k[0]);
        }
        return result;
    }

    private static Object[] sortKeys(String orderBy, List<String> fields, Object[] row, DynamicObjectType headType,
        DynamicObject head, Map<String, DynamicObject> bound) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return new Object[0];
        }
        String[] orders = orderBy.split(",");
        Object[] keys = new Object[orders.length];
        for (int i = 0; i < orders.length; i++) {
            String field = orders[i].trim().split("\\s+")[0];
            int at = fields.indexOf(field);
            keys[i] = at >= 0 ? row[at] : value(headType, head, field, null, bound);
        }
        return keys;
    }

    private static List<String> splitTop(String select) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : select.toCharArray()) {
            if (c == ',' && depth == 0) {
                items.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            cur.append(c);
        }
        items.add(cur.toString());
        items.removeIf(s -> s.trim().isEmpty());
        return items;
    }

    private static List<String> entryChain(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        String prefix = "";
        for (String seg : path.split("\\.")) {
            DynamicObjectType entry = type.entryTypes().get(seg);
            if (entry == null) {
                break;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            chain.add(prefix);
            type = entry;
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject head, List<List<String>> chains, int at,
        int level, Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> all = new ArrayList<>();
        if (at == chains.size()) {
            all.add(new HashMap<>(bound));
            return all;
        }
        List<String> chain = chains.get(at);
        if (level == chain.size()) {
            return bindings(head, chains, at + 1, 0, bound);
        }
        String path = chain.get(level);
        if (bound.containsKey(path)) {
            return bindings(head, chains, at, level + 1, bound);
        }
        String seg = path.substring(path.lastIndexOf('.') + 1);
        DynamicObject parent = level == 0 ? head : bound.get(chain.get(level - 1));
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(seg);
        if (rows.isEmpty()) {
            return bindings(head, chains, at + 1, 0, bound);
        }
        for (DynamicObject row : rows) {
            bound.put(path, row);
            all.addAll(bindings(head, chains, at, level + 1, bound));
            bound.remove(path);
        }
        return all;
    }

    private static Object value(DynamicObjectType headType, DynamicObject head, String path, String func,
        Map<String, DynamicObject> bound) {
        List<Object> values = QFilter.pathValues(head, path, bound);
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof DynamicObjectCollection) {
            v = null;
        }
        if (v == null) {
            v = zeroOf(headType, path);
        }
        if ("to_char".equals(func) && v != null) {
            v = v.toString();
        }
        return v;
    }

    /** What the database holds for a value never set: 0 for numbers, references and an entry (its row id), false, or null. */
    private static Object zeroOf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        DynamicProperty prop = null;
        for (String seg : segs) {
            if (type == null) {
                return null;
            }
            prop = type.getProperty(seg);
            if (prop == null) {
                return null;
            }
            type = prop.getComplexType();
        }
        Class<?> c = prop.getPropertyType();
        if (c == DynamicObject.class || c == Long.class || c == DynamicObjectCollection.class) {
            return 0L;
        }
        if (c == Integer.class) {
            return 0;
        }
        if (c == java.math.BigDecimal.class) {
            return java.math.BigDecimal.ZERO;
        }
        if (c == Boolean.class) {
            return Boolean.FALSE;
        }
        return null;
    }
}
