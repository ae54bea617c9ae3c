// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// a multi-language text field (the schemaless types learn plain properties, so none is one).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name, DynamicObjectType parent) {
        super(name, parent, LocaleString.class);
    }
}
