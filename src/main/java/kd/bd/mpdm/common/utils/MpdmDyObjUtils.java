/*
 * Reads an id from a data object, a number or text, turning anything it cannot read into 0, and
 * treats both null and 0 as no id.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具类
 */
public class MpdmDyObjUtils {

    /**
     * 取基础资料或主键值的id：基础资料取其主键，数字或数字串直接转换，其余为 0
     *
     * @param value 基础资料对象或id
     * @return id
     */
    public static Long getDyObjId(Object value) {
        // E.g. " 123 " gives 123, "12a" gives 0, 12.9 is cut to 12, and null gives 0.
        Object pk = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && !((String) pk).trim().isEmpty()) {
            try {
                return Long.valueOf(((String) pk).trim());
            } catch (NumberFormatException e) {
                return 0L;
            }
        }
        return 0L;
    }

    /**
     * id 非空（不为 null 且不为 0）
     *
     * @param id id
     * @return 是否非空
     */
    public static boolean isNotEmptyId(Long id) {
        return id != null && id != 0L;
    }
}
