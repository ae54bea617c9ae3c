// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity itself, entries and the primary key ("id") left out. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p.getPropertyType() != DynamicObjectCollection.class && !"id".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** The fields of this entity and of all its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType type : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : type.getFields().entrySet()) {
                fields.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return fields;
    }

    /**
     * This entity and all its entries, by name. An entry named that no data has shown yet is taken as an
     * entry of this entity, empty so far (the metadata would know it).
     */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<String, EntityType>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EntityType get(Object key) {
                EntityType type = super.get(key);
                if (type == null && key instanceof String && !containsKey(key)) {
                    DynamicObjectType entry = entryType((String) key);
                    type = entry instanceof EntityType ? (EntityType) entry : null;
                }
                return type;
            }
        };
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType type, Map<String, EntityType> all) {
        if (type instanceof EntityType) {
            all.put(type.getName(), (EntityType) type);
        }
        for (DynamicObjectType entry : type.entryTypes().values()) {
            collect(entry, all);
        }
    }
}
