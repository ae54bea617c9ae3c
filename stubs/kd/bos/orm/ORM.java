// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The whole stored objects that match. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null,
            Arrays.asList(BusinessDataServiceHelper.load(entityName, null, filters)));
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        DynamicObjectCollection found = query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A new object; "entity.entry" gives a new row of that entry. */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot > 0) {
            return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName.substring(0, dot))
                .entryType(entityName.substring(dot + 1)));
        }
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        return DB.genLongIds(entityName, count);
    }
}
