// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a cursor over rows held in memory.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.orm.query.QFilter;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fields);
    }

    /** The rows not yet read. */
    List<Object[]> rest() {
        return new ArrayList<>(rows.subList(cursor, rows.size()));
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(new RowMeta(fields), rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    public DataSet copy() {
        return new DataSet(fields, rest());
    }

    public DataSet where(String expr) {
        List<Object[]> kept = new ArrayList<>();
        RowMeta meta = new RowMeta(fields);
        for (Object[] row : rest()) {
            if (Boolean.TRUE.equals(new Expr(expr).eval(new ArrayRow(meta, row)))) {
                kept.add(row);
            }
        }
        cursor = rows.size();
        return new DataSet(fields, kept);
    }

    public DataSet union(DataSet... others) {
        List<Object[]> all = rest();
        for (DataSet other : others) {
            RowMeta meta = new RowMeta(other.fields);
            for (Object[] row : other.rest()) {
                Object[] mapped = new Object[fields.size()];
                for (int i = 0; i < fields.size(); i++) {
                    int at = meta.indexOf(fields.get(i));
                    mapped[i] = at < 0 ? (i < row.length ? row[i] : null) : row[at];
                }
                all.add(mapped);
            }
            other.close();
        }
        close();
        return new DataSet(fields, all);
    }

    public DataSet orderBy(String[] orders) {
        List<Object[]> sorted = rest();
        RowMeta meta = new RowMeta(fields);
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String order : orders) {
            String[] parts = order.trim().split("\\s+");
            int at = meta.indexOf(parts[0]);
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> one = (a, b) -> QFilter.compare(a[at], b[at]);
            cmp = cmp.thenComparing(desc ? one.reversed() : one);
        }
        sorted.sort(cmp);
        close();
        return new DataSet(fields, sorted);
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        DataSet src = copy();
        close();
        return new GroupbyDataSet(src, groupFields == null ? new String[0] : groupFields);
    }

    /** A row of values by position, read by field name or index. */
    static class ArrayRow implements Row {
        private final RowMeta meta;
        private final Object[] values;

        ArrayRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            int at = meta.indexOf(field);
            if (at < 0) {
                throw new IllegalArgumentException("DataSet: no field " + field + " in " + Arrays.toString(meta.getFieldNames()));
            }
            return values[at];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            if (v == null || v instanceof Boolean) {
                return (Boolean) v;
            }
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
