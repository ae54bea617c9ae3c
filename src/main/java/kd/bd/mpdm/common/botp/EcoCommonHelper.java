/*
 * Copies a bill's header values from one object to another by walking the source type's
 * properties.
 */
package kd.bd.mpdm.common.botp;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据转换公共帮助类
 */
public class EcoCommonHelper {

    /**
     * 把源对象的单据头属性值复制到目标对象（不复制主键和单据体）
     *
     * @param source 源对象
     * @param target 目标对象
     * @param ignoreProps 不复制的属性，可为空
     */
    public static void putHeadProperties(DynamicObject source, DynamicObject target, Set<String> ignoreProps) {
        String pkName = source.getDataEntityType().getPrimaryKey().getName();
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = source.get(name);
            // The primary key, any entry collection value and the listed names are skipped; a null
            // ignore set adds no further exclusions.
            if (name.equals(pkName) || value instanceof DynamicObjectCollection
                || (ignoreProps != null && ignoreProps.contains(name))) {
                continue;
            }
            target.set(name, value);
        }
    }
}
