// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A filter is evaluated against the objects: dotted paths go through references and entries,
// and a bill matches a condition on an entry field when any row does.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** joined filters, each with "and" or "or" */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Whether the object matches; rows of entries named in {@code bound} are taken as given. Joined
     * filters apply from left to right: {@code a.or(b).and(c)} is {@code (a or b) and c}.
     */
    public boolean matches(DynamicObject obj, Map<String, DynamicObject> bound) {
        boolean result = test(obj, bound);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).matches(obj, bound);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean test(DynamicObject obj, Map<String, DynamicObject> bound) {
        List<Object> values;
        if (property.matches("\\d+")) {
            values = Collections.singletonList(Integer.valueOf(property));
        } else {
            values = pathValues(obj, property, bound);
        }
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (test(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean test(Object v) {
        String op = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        switch (op) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case ">":
                return compare(v, value) > 0;
            case ">=":
                return compare(v, value) >= 0;
            case "<":
                return compare(v, value) < 0;
            case "<=":
                return compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return like(v);
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new IllegalArgumentException("QFilter: unknown compare type " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        String pattern = value.toString();
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return v.toString().matches(regex.toString());
    }

    private static boolean isNull(Object v) {
        boolean ref = v instanceof DynamicObject;
        v = simple(v);
        return v == null || "".equals(v.toString().trim()) || (ref && Long.valueOf(0L).equals(v));
    }

    private static Object simple(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Equality as the database would see it: numbers by value, references by id, booleans as 1/0, unset as 0. */
    public static boolean eq(Object a, Object b) {
        a = simple(a);
        b = simple(b);
        // A null here equals null, "", false and any zero, so "=" with 0 matches an unset field
        // and "!=" or "not in" can match a null; in SQL any comparison with NULL, even NULL =
        // NULL, is unknown and matches no row.
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other.toString()) || Boolean.FALSE.equals(other)
                || (other instanceof Number && ((Number) other).doubleValue() == 0);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Ordering as the database would see it; a null sorts first. */
    public static int compare(Object a, Object b) {
        a = simple(a);
        b = simple(b);
        // A null sorts below every value, so a missing or unset field passes "<" and "<=" and
        // fails ">" here; in SQL an ordering comparison with NULL is unknown and matches no row.
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /**
     * The values at a dotted path: through references, and through every row of an entry unless
     * the entry's row is bound in {@code bound} (keyed by the path of the entry).
     */
    public static List<Object> pathValues(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, "", bound, out);
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
        List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            // a reference held as its id
            out.add(cur != null && "id".equals(segs[i]) && i == segs.length - 1 ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String rest = String.join(".", Arrays.copyOfRange(segs, i, segs.length));
        if (i < segs.length - 1 && obj.containsProperty(rest)) {
            out.add(obj.get(rest));
            return;
        }
        String seg = segs[i];
        String path = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (!obj.containsProperty(seg)) {
            out.add(null);
            return;
        }
        Object v = obj.get(seg);
        if (v instanceof DynamicObjectCollection) {
            if (bound != null && bound.containsKey(path)) {
                walk(bound.get(path), segs, i + 1, path, bound, out);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, segs, i + 1, path, bound, out);
                }
            }
        } else {
            walk(v, segs, i + 1, path, bound, out);
        }
    }

    /** The filter as text (the stand-in's own notation, that of toString). */
    public String toSerializedString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.toString();
    }
}
