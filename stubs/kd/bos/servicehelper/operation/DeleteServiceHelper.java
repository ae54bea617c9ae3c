// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// deletes from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            count += MemoryStore.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(type.getName(), pk);
        }
    }
}
