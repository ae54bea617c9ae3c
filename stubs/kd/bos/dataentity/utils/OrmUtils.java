// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class OrmUtils {

    /** A deep copy; with clearPrimaryKeyValue the head and entry rows lose their ids (saving gives new ones). */
    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = MemoryStore.copy(dataEntity);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    /** The type of a class's objects: a schemaless type named by the class. */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DynamicObjectType(cls.getSimpleName());
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (String name : obj.valueNames()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    clearIds(row);
                }
            }
        }
    }
}
