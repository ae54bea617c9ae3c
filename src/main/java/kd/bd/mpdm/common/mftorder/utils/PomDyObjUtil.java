/*
 * Reads the primary key of a data object as a Long by handing the call to
 * MpdmDyObjUtils.getDyObjId, which keeps production-bill callers on this package's helper.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bd.mpdm.common.utils.MpdmDyObjUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产单据动态对象工具类
 */
public class PomDyObjUtil {

    /**
     * 取基础资料的主键
     *
     * @param obj 基础资料
     * @return 主键，基础资料为空时为 0
     */
    public static Long getDyObjId(DynamicObject obj) {
        return MpdmDyObjUtils.getDyObjId(obj);
    }
}
