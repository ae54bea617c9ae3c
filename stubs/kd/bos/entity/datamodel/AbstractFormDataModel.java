// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// the base of a form's data model; filling entries in a batch from a TableValueSetter.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.MemoryStore;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Starts filling without change events (the stand-in fires none). */
    public void beginInit() {
    }

    public void endInit() {
    }

    /**
     * Adds one entry row per row of the setter. A value given to a field the entry holds as a reference is
     * taken as the referenced object's id and the stored object is set.
     */
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryName);
        DynamicObjectType rowType = rows.getDynamicObjectType();
        int[] created = new int[setter.getRows().size()];
        for (int r = 0; r < created.length; r++) {
            Object[] values = setter.getRows().get(r);
            DynamicObject row = rows.addNew();
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                String field = setter.getFields().get(f);
                row.set(field, referenced(rowType.getProperty(field), values[f]));
            }
            row.set("seq", rows.size());
            created[r] = rows.size() - 1;
        }
        return created;
    }

    private static Object referenced(DynamicProperty property, Object value) {
        if (property != null && property.getPropertyType() == DynamicObject.class && value != null
            && !(value instanceof DynamicObject) && property.getComplexType() != null) {
            return MemoryStore.load(property.getComplexType().getName(), value);
        }
        return value;
    }
}
