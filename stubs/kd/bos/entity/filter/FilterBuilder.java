// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// turns a filter condition into a QFilter, its rows joined with "and".
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        // the rows here name no user variables
    }

    public void buildFilter(boolean flag) {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            QFilter f = new QFilter(row.getFieldName(), row.getCompareType(), row.getValue());
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /**
     * The rows as one expression of the kind CalcExprParser reads ("field op value", joined with
     * "and"), in script[0].
     */
    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            if (script.length() > 0) {
                script.append(" and ");
            }
            script.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ');
            Object value = row.getValue();
            if (value instanceof Collection) {
                List<String> items = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    items.add(literal(item));
                }
                script.append('(').append(String.join(", ", items)).append(')');
            } else if (value != null) {
                script.append(literal(value));
            }
        }
        return new String[] {script.toString()};
    }

    private static String literal(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** The built filter; null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
