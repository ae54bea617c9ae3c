// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// evaluates a condition (comparisons, in, like, is null, and / or / not) against the context's row;
// a field may be a dotted path through references and entries (its first value is taken).
package kd.bos.entity.formula;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.entity.function.FunctionManage;
import kd.bos.orm.query.QFilter;

public class CalcExprParser {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_][\\w.]*");
    private static final List<String> WORDS = Arrays.asList("and", "or", "not", "in", "is", "null", "like",
        "true", "false");

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext context, FunctionManage functions) {
        List<String> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Matcher m = NAME.matcher(expr.getExpr().replaceAll("'(?:[^']|'')*'", "''"));
        while (m.find()) {
            String name = m.group();
            if (!WORDS.contains(name.toLowerCase()) && !fields.contains(name)) {
                List<Object> found = QFilter.pathValues(context.getRowDataModel().getRow(), name, null);
                fields.add(name);
                values.add(found.isEmpty() ? null : found.get(0));
            }
        }
        DataSet row = new DataSet(fields, Collections.singletonList(values.toArray()));
        return !row.where(expr.getExpr()).isEmpty();
    }
}
