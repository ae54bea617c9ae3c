// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// one schemaless type per entity name, made on first use.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.botp.runtime.TableDefine;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<Long, String> TABLE_ENTITIES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName,
            name -> name.startsWith("bd_") || name.startsWith("bos_") || name.startsWith("qcbd_") ? new BasedataEntityType(name) : new MainEntityType(name));
    }

    /** The table of an entity's head (tableKey = the entity name) or entry, under an id fixed by the names. */
    public static TableDefine loadTableDefine(String entityNumber, String tableKey) {
        long tableId = Math.abs((entityNumber + "." + tableKey).hashCode());
        TABLE_ENTITIES.put(tableId, entityNumber);
        return new TableDefine(tableId, entityNumber);
    }

    /** The table define of an id handed out before, or null. */
    public static TableDefine loadTableDefine(Long tableId) {
        String entityNumber = TABLE_ENTITIES.get(tableId);
        return entityNumber == null ? null : new TableDefine(tableId, entityNumber);
    }
}
