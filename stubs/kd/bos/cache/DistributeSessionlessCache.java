// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// an in-process map of keys to field maps; timeouts are not kept.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Map<String, String>> maps = new ConcurrentHashMap<>();

    public void put(String key, Map<String, String> fields, int timeoutSeconds) {
        maps.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(fields);
    }

    public void put(String key, String field, String value, int timeoutSeconds) {
        maps.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(field, value);
    }

    public Object get(String key, String field) {
        Map<String, String> fields = maps.get(key);
        return fields == null ? null : fields.get(field);
    }

    public void remove(String key, String field) {
        Map<String, String> fields = maps.get(key);
        if (fields != null) {
            fields.remove(field);
        }
    }

    /** A copy of the key's fields, or null when it holds none. */
    public Map<String, String> getAll(String key) {
        Map<String, String> fields = maps.get(key);
        return fields == null || fields.isEmpty() ? null : new HashMap<>(fields);
    }
}
