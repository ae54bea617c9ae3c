// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.algo;

import java.util.List;

public class RowMeta {
    private final List<String> fieldNames;

    public RowMeta(List<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.toArray(new String[0]);
    }

    /** The index of a field, by name or alias, ignoring case; -1 when absent. */
    public int indexOf(String field) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (fieldNames.get(i).equalsIgnoreCase(field.trim())) {
                return i;
            }
        }
        return -1;
    }
}
