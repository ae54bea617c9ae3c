// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// groups the rows by the given fields and folds the others with sum, max, min or count.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[] {"sum", field});
        return this;
    }

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[] {"max", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] {"min", field});
        return this;
    }

    public GroupbyDataSet count() {
        aggregates.add(new String[] {"count", "count"});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rest()) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(row[meta.indexOf(g)]);
            }
            Object[] acc = groups.get(key);
            boolean first = acc == null;
            if (first) {
                acc = new Object[groupFields.length + aggregates.size()];
                for (int i = 0; i < groupFields.length; i++) {
                    acc[i] = key.get(i);
                }
                groups.put(key, acc);
            }
            for (int i = 0; i < aggregates.size(); i++) {
                String kind = aggregates.get(i)[0];
                Object v = "count".equals(kind) ? null : row[meta.indexOf(aggregates.get(i)[1])];
                int at = groupFields.length + i;
                acc[at] = fold(kind, first ? null : acc[at], v, first);
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(groupFields));
        for (String[] a : aggregates) {
            fields.add(a[1]);
        }
        return new DataSet(fields, new ArrayList<>(groups.values()));
    }

    private static Object fold(String kind, Object acc, Object v, boolean first) {
        switch (kind) {
            case "count":
                return (first ? 0 : (Integer) acc) + 1;
            case "sum":
                BigDecimal a = acc == null ? BigDecimal.ZERO : new BigDecimal(acc.toString());
                return v == null ? a : a.add(new BigDecimal(v.toString()));
            case "max":
                return first || (v != null && QFilter.compare(v, acc) > 0) ? v : acc;
            default:
                return first || (v != null && (acc == null || QFilter.compare(v, acc) < 0)) ? v : acc;
        }
    }
}
