// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// Schemaless: one type per entity (and entry) name, which learns a property the first time a
// value is set under it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntryType;

public class DynamicObjectType implements IDataEntityType, Cloneable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicObjectType> entryTypes = new LinkedHashMap<>();
    private DynamicObjectType parent;
    private String alias;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The entity's name stands for its display name. */
    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The table name; the entity's name until one is set. */
    @Override
    public String getAlias() {
        return alias == null ? name : alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** A new, empty object of this type. */
    public Object createInstance() {
        return new DynamicObject(this);
    }

    public IDataEntityProperty getPrimaryKey() {
        return learn("id", 0L);
    }

    /** The row type of the entry of that name, made on first use. */
    public synchronized DynamicObjectType entryType(String entryName) {
        DynamicObjectType type = entryTypes.get(entryName);
        if (type == null) {
            type = new EntryType(entryName);
            type.setParent(this);
            entryTypes.put(entryName, type);
            learn(entryName, new DynamicObjectCollection(type, null));
        }
        return type;
    }

    public Map<String, DynamicObjectType> entryTypes() {
        return entryTypes;
    }

    /** Learns (or refines) the property of that name from a value set under it. */
    public synchronized DynamicProperty learn(String propertyName, Object value) {
        DynamicProperty prop = getProperty(propertyName);
        if (prop == null) {
            prop = new DynamicProperty(propertyName, this, value == null ? Object.class : value.getClass());
            properties.add(prop);
        } else if (value != null && prop.getPropertyType() == Object.class) {
            prop.setPropertyType(value.getClass());
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
            // a multi-select base-data field is a field of its entity, not an entry
            prop.setPropertyType(value instanceof MulBasedataDynamicObjectCollection
                ? MulBasedataDynamicObjectCollection.class : DynamicObjectCollection.class);
            prop.setComplexType(rowType);
            if (rowType != null && rowType != entryTypes.get(propertyName) && !entryTypes.containsKey(propertyName)) {
                entryTypes.put(propertyName, rowType);
            }
        } else if (value instanceof DynamicObject && prop.getComplexType() == null) {
            prop.setPropertyType(DynamicObject.class);
            prop.setComplexType(((DynamicObject) value).getDynamicObjectType());
        }
        return prop;
    }

    @Override
    public String toString() {
        return name;
    }
}
