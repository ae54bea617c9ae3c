package kd.bd.mpdm.common.utils;

/**
 * 动态对象ID工具类
 */
public class DyObjUtils {

    /**
     * 取基础资料或主键值的id
     *
     * @param value 基础资料对象或id
     * @return id，取不到时为 0
     */
    public static Long getDyObjId(Object value) {
        return MpdmDyObjUtils.getDyObjId(value);
    }

    /**
     * id 为空（null 或 0）
     *
     * @param id id
     * @return 是否为空
     */
    public static boolean isEmptyId(Long id) {
        return !MpdmDyObjUtils.isNotEmptyId(id);
    }
}
