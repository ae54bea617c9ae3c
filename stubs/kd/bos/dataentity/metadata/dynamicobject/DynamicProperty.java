// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a property learned by a schemaless type the first time a value is set under its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final DynamicObjectType parent;
    private Class<?> propertyType;
    /** referenced type of a reference field, row type of an entry */
    private DynamicObjectType complexType;

    public DynamicProperty(String name, DynamicObjectType parent, Class<?> propertyType) {
        this.name = name;
        this.parent = parent;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    public String toString() {
        return name;
    }
}
