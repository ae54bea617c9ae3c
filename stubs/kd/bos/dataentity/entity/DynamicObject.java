// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// Schemaless: values by property name; the type learns each property when a value is first set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Whether this object holds the property (schemaless: a value was set under it, or it is an entry). */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.entryTypes().containsKey(name);
    }

    /** The names of the values this object holds (used by the store to copy it). */
    public Iterable<String> valueNames() {
        return values.keySet();
    }

    /**
     * A name the type never learned gives null here, while the platform's object, typed by
     * metadata, throws for a property its type lacks.
     */
    public Object get(String name) {
        if (!values.containsKey(name) && type.entryTypes().containsKey(name)) {
            return getDynamicObjectCollection(name);
        }
        if (!values.containsKey(name) && isRefIdName(name)) {
            // "field_id": the id of the reference held under "field"
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref == null ? null : ((DynamicObject) ref).getPkValue();
        }
        return values.get(name);
    }

    /** Whether the name is "field_id" of a reference field "field" of this type. */
    private boolean isRefIdName(String name) {
        DynamicProperty ref = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        return ref != null && ref.getPropertyType() == DynamicObject.class && type.getProperty(name) == null;
    }

    public void set(String name, Object value) {
        if (isRefIdName(name)) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        // Accepts and learns any name, while the platform rejects a property its metadata does not
        // define.
        IDataEntityProperty prop = type.learn(name, value);
        value = referenceById((DynamicProperty) prop, value);
        if (state.getFromDatabase() && !java.util.Objects.equals(values.get(name), value)) {
            state.setBizChanged(prop);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    /** A reference field set by its id holds a reference of that id (none for id 0). */
    private static Object referenceById(DynamicProperty prop, Object value) {
        if (!(value instanceof Number) || prop.getComplexType() == null
            || prop.getPropertyType() != DynamicObject.class) {
            return value;
        }
        long id = ((Number) value).longValue();
        if (id == 0L) {
            return null;
        }
        DynamicObject ref = new DynamicObject(prop.getComplexType());
        ref.values.put("id", id);
        return ref;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            DynamicProperty prop = type.getProperty(name);
            DynamicObjectCollection rows = prop != null && prop.getPropertyType() == MulBasedataDynamicObjectCollection.class
                ? new MulBasedataDynamicObjectCollection(prop.getComplexType(), this)
                : new DynamicObjectCollection(type.entryType(name), this);
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
