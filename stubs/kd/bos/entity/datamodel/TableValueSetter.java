// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// A plain holder of the rows a form fills into an entry in one batch.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String fieldName) {
        fields.add(fieldName);
    }

    /** One row: its values in the order the fields were added. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
