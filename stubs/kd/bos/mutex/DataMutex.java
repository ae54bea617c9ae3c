// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// in-process data locks, one per entity, group and data id; a held lock is refused to any other require.
package kd.bos.mutex;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class DataMutex implements AutoCloseable {
    /** entityKey/groupId/dataObjId to the operation that holds the lock */
    private static final Map<String, String> LOCKS = new HashMap<>();
    /** entityKey/groupId/dataObjId to the user who holds the lock */
    private static final Map<String, String> USERS = new HashMap<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Map<String, Object> param) {
        return param.get("entityKey") + "/" + param.get("groupId") + "/" + param.get("dataObjId");
    }

    /** Locks each data object; the answer by data id says whether its lock was got. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> requireParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> param : requireParams) {
                boolean free = !LOCKS.containsKey(key(param));
                if (free) {
                    LOCKS.put(key(param), String.valueOf(param.get("operationKey")));
                    USERS.put(key(param), RequestContext.get().getUserId());
                }
                result.put(String.valueOf(param.get("dataObjId")), free);
            }
        }
        return result;
    }

    /** Releases each data object's lock; the answer by data id says whether it was held. */
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> releaseParams) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        synchronized (LOCKS) {
            for (Map<String, Object> param : releaseParams) {
                USERS.remove(key(param));
                result.put(String.valueOf(param.get("dataObjId")), LOCKS.remove(key(param)) != null);
            }
        }
        return result;
    }

    /** Who holds the lock ("userid") and for which operation ("opkey"); null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        String key = entityKey + "/" + groupId + "/" + dataObjId;
        synchronized (LOCKS) {
            if (!LOCKS.containsKey(key)) {
                return null;
            }
            Map<String, String> info = new HashMap<>();
            info.put("opkey", LOCKS.get(key));
            info.put("userid", USERS.get(key));
            return info;
        }
    }

    @Override
    public void close() {
    }
}
