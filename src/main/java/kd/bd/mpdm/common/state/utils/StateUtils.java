/*
 * Builds select lists for queries and turns the text saved by condition and formula controls into
 * filter expressions. The condition text is first unwrapped, taking the expression key of a JSON
 * object or else the text itself. It is then scanned with TOKEN for identifiers that are not
 * keywords, and those identifiers are what callers receive as the fields an expression uses.
 */
package kd.bd.mpdm.common.state.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 状态管理工具：查询字段拼接，及把条件、公式控件保存的内容转成 DataSet 的过滤表达式
 *
 */
public class StateUtils {

    /** 无条件时的表达式：全部满足 */
    private static final String ALL_PASS = "1 = 1";

    /** 表达式中的字符串常量、数字、字段（可带分录或引用路径） */
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\d+(?:\\.\\d+)?|([A-Za-z_][\\w.]*)");

    /**
     * Names are compared in lower case, so AND or Null are skipped too; any other bare word, a
     * function name included, counts as a field.
     */
    private static final Set<String> KEYWORDS = new LinkedHashSet<>(
        Arrays.asList("and", "or", "not", "in", "is", "null", "like", "true", "false"));

    /**
     * 拼接查询字段，忽略空项并去重，各项本身可以是逗号分隔的字段串
     *
     * @param fields 字段
     * @return 逗号分隔的查询字段
     */
    public static String getSelects(String[] fields) {
        Set<String> selects = new LinkedHashSet<>(16);
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            // Each item may hold several fields; e.g. {"id, name", null, "name,,bill"} gives
            // "id,name,bill". The array itself must not be null.
            for (String one : field.split(",")) {
                if (!one.trim().isEmpty()) {
                    selects.add(one.trim());
                }
            }
        }
        return String.join(",", selects);
    }

    /**
     * 条件转成 DataSet 的过滤表达式
     *
     * @param bill      条件所属单据
     * @param condition 条件控件的 _tag 内容
     * @return 过滤表达式，无条件时为全部满足
     */
    public static String getConditionStr(String bill, String condition) {
        return getConditionStr(bill, condition, new LinkedHashSet<>(8));
    }

    /**
     * 条件或公式转成 DataSet 的过滤表达式，并收集其中用到的字段
     *
     * @param bill      条件所属单据
     * @param condition 条件、公式控件的 _tag 内容
     * @param srcFields 收集表达式用到的字段
     * @return 过滤表达式，无条件时为全部满足
     */
    public static String getConditionStr(String bill, String condition, Set<String> srcFields) {
        String expression = getExpression(condition);
        // Blank text, or JSON with no expression, gives 1 = 1 and adds no fields.
        if (expression.isEmpty()) {
            return ALL_PASS;
        }
        srcFields.addAll(getFields(expression));
        return expression;
    }

    /**
     * 条件用到的字段
     *
     * @param condition 条件控件的 _tag 内容
     * @return 逗号分隔的字段，无字段时为 null
     */
    public static String getConditionPro(String condition) {
        Set<String> fields = getFields(getExpression(condition));
        // E.g. "qty > 10 and billstatus = 'C'" gives "qty,billstatus"; an expression with no
        // fields gives null, not an empty string.
        return fields.isEmpty() ? null : String.join(",", fields);
    }

    /**
     * 取条件的表达式：_tag 为 json 时取其 expression，否则本身即表达式
     */
    private static String getExpression(String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return "";
        }
        String text = condition.trim();
        if (text.startsWith("{")) {
            JSONObject json = JSON.parseObject(text);
            text = json.getString("expression");
        }
        return text == null ? "" : text.trim();
    }

    private static Set<String> getFields(String expression) {
        Set<String> fields = new LinkedHashSet<>(8);
        Matcher m = TOKEN.matcher(expression);
        while (m.find()) {
            // Quoted strings and numbers match without group 1, so words inside quotes are never
            // taken as fields; a dotted path such as entry.material stays one field.
            String name = m.group(1);
            if (name != null && !KEYWORDS.contains(name.toLowerCase())) {
                fields.add(name);
            }
        }
        return fields;
    }
}
