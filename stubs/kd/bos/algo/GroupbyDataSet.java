// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// groups the rows by the given fields and folds the others with max or min.
package kd.bos.algo;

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

    public GroupbyDataSet max(String field) {
        aggregates.add(new String[] {"max", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[] {"min", field});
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
                Object v = row[meta.indexOf(aggregates.get(i)[1])];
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
            case "max":
                return first || (v != null && QFilter.compare(v, acc) > 0) ? v : acc;
            default:
                return first || (v != null && (acc == null || QFilter.compare(v, acc) < 0)) ? v : acc;
        }
    }
}
