// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// SQL text with its parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece of SQL; pieces are kept apart by a space. */
    public SqlBuilder append(String text, Object... values) {
        if (sql.length() > 0 && !Character.isWhitespace(sql.charAt(sql.length() - 1)) && !text.isEmpty()
            && !Character.isWhitespace(text.charAt(0))) {
            sql.append(' ');
        }
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        return appendIn(field, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(' ').append(field).append(" in (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(v);
        }
        if (i == 0) {
            sql.append("null");
        }
        sql.append(") ");
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
