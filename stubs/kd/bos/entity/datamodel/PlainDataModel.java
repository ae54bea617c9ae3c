// Part of the platform stand-in (no Kingdee class of this name): a form's data model over one bill.
// A field given with a row is the row's when that row of an entry holds it, else the head's when the
// head holds it; else as the learned types say; a field not known anywhere goes to the first entry's row.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public class PlainDataModel extends AbstractFormDataModel {
    private final DynamicObject bill;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public PlainDataModel(DynamicObject bill) {
        this.bill = bill;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        if (holder != null) {
            // as the platform converts a value to its field's type: a number on a decimal field stays a decimal
            boolean decimal = holder.get(name) instanceof BigDecimal && value instanceof Number;
            holder.set(name, decimal ? new BigDecimal(value.toString()) : value);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return bill.getDynamicObjectCollection(entryName);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        return currentRows.getOrDefault(entryName, 0);
    }

    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
    }

    private DynamicObject holder(String name, int rowIndex) {
        if (rowIndex < 0) {
            return bill;
        }
        // the row that holds a value under the name, else the head that does, else by the learned types
        DynamicObject typed = null;
        DynamicObject fallback = null;
        for (String entryName : bill.getDataEntityType().entryTypes().keySet()) {
            DynamicObject row = getEntryRowEntity(entryName, rowIndex);
            if (row != null && row.containsProperty(name)) {
                return row;
            }
            if (typed == null && getEntryEntity(entryName).getDynamicObjectType().getProperty(name) != null) {
                typed = row;
            }
            if (fallback == null) {
                fallback = row;
            }
        }
        if (bill.containsProperty(name) || typed == null && bill.getDataEntityType().getProperty(name) != null) {
            return bill;
        }
        return typed != null ? typed : fallback == null ? bill : fallback;
    }
}
