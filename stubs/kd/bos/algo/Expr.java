// Part of the platform stand-in (no Kingdee class of this name): evaluates the simple expressions
// that DataSet.where is handed: comparisons, in / not in, like, is [not] null, and / or / not,
// and + - * / on numbers.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

class Expr {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(==|!=|<>|>=|<=|[=<>(),+\\-*/]))");
    private final List<String> tokens = new ArrayList<>();
    private int pos;
    private Row row;

    Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("DataSet: cannot read expression at: " + text.substring(at));
        }
    }

    Object eval(Row row) {
        this.row = row;
        this.pos = 0;
        return or();
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String word) {
        if (peek().equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object left = and();
        while (accept("or")) {
            Object right = and();
            left = Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object and() {
        Object left = not();
        while (accept("and")) {
            Object right = not();
            left = Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
        }
        return left;
    }

    private Object not() {
        if (accept("not")) {
            return !Boolean.TRUE.equals(not());
        }
        return compare();
    }

    private Object compare() {
        Object left = sum();
        String op = peek().toLowerCase();
        switch (op) {
            case "=":
            case "==":
                pos++;
                return QFilter.eq(left, sum());
            case "!=":
            case "<>":
                pos++;
                return !QFilter.eq(left, sum());
            case ">":
                pos++;
                return left != null && QFilter.compare(left, sum()) > 0;
            case ">=":
                pos++;
                return left != null && QFilter.compare(left, sum()) >= 0;
            case "<":
                pos++;
                return left != null && QFilter.compare(left, sum()) < 0;
            case "<=":
                pos++;
                return left != null && QFilter.compare(left, sum()) <= 0;
            case "in":
                pos++;
                return in(left);
            case "is":
                pos++;
                boolean negate = accept("not");
                accept("null");
                return negate == (left != null);
            case "like":
                pos++;
                return like(left, primary());
            case "not":
                pos++;
                if (accept("in")) {
                    return !in(left);
                }
                accept("like");
                return !like(left, primary());
            default:
                return left;
        }
    }

    private boolean in(Object left) {
        accept("(");
        boolean found = false;
        while (!accept(")")) {
            if (!accept(",")) {
                found |= QFilter.eq(left, primary());
            }
        }
        return found;
    }

    private static boolean like(Object left, Object pattern) {
        if (left == null || pattern == null) {
            return false;
        }
        String regex = Pattern.quote(pattern.toString()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return left.toString().matches(regex);
    }

    /** + and - on numbers; a null operand gives null, as in SQL. */
    private Object sum() {
        Object left = product();
        while (peek().equals("+") || peek().equals("-")) {
            boolean plus = tokens.get(pos++).equals("+");
            BigDecimal a = number(left);
            BigDecimal b = number(product());
            left = a == null || b == null ? null : plus ? a.add(b) : a.subtract(b);
        }
        return left;
    }

    /** * and / on numbers; a null operand or a division by zero gives null. */
    private Object product() {
        Object left = primary();
        while (peek().equals("*") || peek().equals("/")) {
            boolean times = tokens.get(pos++).equals("*");
            BigDecimal a = number(left);
            BigDecimal b = number(primary());
            left = a == null || b == null || (!times && b.signum() == 0) ? null
                : times ? a.multiply(b) : a.divide(b, MathContext.DECIMAL64);
        }
        return left;
    }

    private static BigDecimal number(Object v) {
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    private Object primary() {
        String t = tokens.get(pos++);
        if ("-".equals(t)) {
            BigDecimal v = number(primary());
            return v == null ? null : v.negate();
        }
        if ("(".equals(t)) {
            Object v = or();
            accept(")");
            return v;
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (Character.isDigit(t.charAt(0))) {
            return new BigDecimal(t);
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            return Boolean.valueOf(t);
        }
        return row.get(t);
    }
}
