/*
 * Collects, in row order, the keys chosen in a multi-select base-data collection, dropping rows
 * whose key reads as 0 and keeping duplicates.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具类
 */
public class MulBaseDataUtils {

    /**
     * 取多选基础资料各行所选基础资料的主键
     *
     * @param mulData 多选基础资料集合（行上 fbasedataid 为所选资料）
     * @return 主键列表
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
        List<Long> pkValues = new ArrayList<>(16);
        // A null collection gives an empty list rather than null.
        if (mulData == null) {
            return pkValues;
        }
        for (DynamicObject row : mulData) {
            Object baseData = row.get("fbasedataid");
            // When the fbasedataid object is absent, the raw fbasedataid_id value is read instead.
            Long pk = MpdmDyObjUtils.getDyObjId(baseData != null ? baseData : row.get("fbasedataid_id"));
            if (MpdmDyObjUtils.isNotEmptyId(pk)) {
                pkValues.add(pk);
            }
        }
        return pkValues;
    }
}
