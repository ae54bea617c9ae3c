// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    /** Fills the reference fields of objects: the stand-in's objects already carry them as loaded. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, MainEntityType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
    }
}
