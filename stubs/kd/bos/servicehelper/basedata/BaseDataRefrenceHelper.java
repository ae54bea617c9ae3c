// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a base-data object is referenced when any object in the store (head or entry row) refers to it.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(BasedataEntityType type, Object pk) {
        for (String entity : MemoryStore.entityNames()) {
            for (DynamicObject obj : MemoryStore.loadAll(entity)) {
                if (refers(obj, type.getName(), pk)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean refers(DynamicObject obj, String entity, Object pk) {
        for (String name : obj.valueNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (refers(row, entity, pk)) {
                        return true;
                    }
                }
            } else if (v instanceof DynamicObject && entity.equals(((DynamicObject) v).getDynamicObjectType().getName())
                && QFilter.eq(v, pk)) {
                return true;
            }
        }
        return false;
    }
}
