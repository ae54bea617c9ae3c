// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a quantity field and the unit field it is counted in.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QtyProp extends DynamicProperty {
    private final String relatedUnit;

    public QtyProp(String name, DynamicObjectType parent, String relatedUnit) {
        super(name, parent, BigDecimal.class);
        this.relatedUnit = relatedUnit;
    }

    public String getRelatedUnit() {
        return relatedUnit;
    }
}
