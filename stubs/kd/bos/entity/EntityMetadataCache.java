// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// one schemaless type per entity name, made on first use.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName,
            name -> name.startsWith("bd_") || name.startsWith("bos_") ? new BasedataEntityType(name) : new MainEntityType(name));
    }
}
