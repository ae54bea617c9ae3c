// Stand-in for the Kingdee platform interface of this name, written from this project's calls:
// the data model of a form, over one bill.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** A head field's value. */
    Object getValue(String name);

    /** A field's value on that row of the entry that holds the field (a head field ignores the row). */
    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    /** The row of the entry that the user is on (0 until set). */
    int getEntryCurrentRowIndex(String entryName);

    /** A head field's value set. */
    default void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    default int getEntryRowCount(String entryName) {
        return getEntryEntity(entryName).size();
    }

    /** Deletes those rows of the entry; the rows after them move up (seq follows). */
    default void deleteEntryRows(String entryName, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    default void deleteEntryData(String entryName) {
        getEntryEntity(entryName).clear();
    }

    /** Appends copies (without ids) of those rows to the entry. */
    default void copyEntryRow(String entryName, int[] rowIndexes, boolean isCopyLinkEntity) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        for (int rowIndex : rowIndexes) {
            DynamicObject copy = kd.bos.orm.MemoryStore.copy(rows.get(rowIndex));
            copy.set("id", 0L);
            DynamicObject row = rows.addNew();
            for (String field : copy.valueNames()) {
                row.set(field, copy.get(field));
            }
            row.set("seq", rows.size());
        }
    }
}
