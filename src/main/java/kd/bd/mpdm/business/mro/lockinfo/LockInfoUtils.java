/*
 * Normalizes imported values and checks lock records of mpdm_lockinfo. It converts values to text
 * or Long, finds material and serial number pairs that already exist, and builds the record number
 * from the material number and the serial number.
 */
package kd.bd.mpdm.business.mro.lockinfo;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存锁定记录（mpdm_lockinfo）导入工具类
 */
public class LockInfoUtils {

    private static final String LOCKINFO = "mpdm_lockinfo";

    /**
     * 传入值转为Long
     * @param value 传入值
     * @return 空值为0
     */
    public static Long objectToLong(Object value) {
        // Numbers are narrowed directly, so 12.7 gives 12 without going through text.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = objectToString(value);
        // Null and blank text both give 0.
        if (str.isEmpty()) {
            return 0L;
        }
        // Text is trimmed first, so " 42 " gives 42; text like 4a fails with a localized business
        // exception naming the value.
        try {
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            String errorStr = String.format(ResManager.loadKDString("传入的ID（%1$s）不是有效的数字，请检查。", "LockInfoUtils_0",
                    "bd-mpdm-business"), str);
            throw new KDBizException(errorStr);
        }
    }

    /**
     * 传入值转为字符串
     * @param value 传入值
     * @return 去掉首尾空格的字符串，空值为空串
     */
    public static String objectToString(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * 查询已存在的锁定记录
     * @param materialIDSet 物料ID集合
     * @param snSet 序列号集合
     * @return 已存在记录的 物料ID-序列号 集合
     */
    public static Set<String> checkDoubleData(Set<Object> materialIDSet, Set<String> snSet) {
        Set<String> doubleDataSet = new HashSet<>(16);
        // No materials means no query and an empty result.
        if (materialIDSet == null || materialIDSet.isEmpty()) {
            return doubleDataSet;
        }
        QFilter qFilter = new QFilter("material.id", "in", materialIDSet);
        qFilter.and(new QFilter("sn", "in", snSet));
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-LockInfoUtils-checkDoubleData", LOCKINFO,
                "material.id materialid, sn", new QFilter[]{qFilter}, "")) {
            for (Row row : ds) {
                // Keys look like 1001-SN01: the material id, a hyphen and the trimmed serial
                // number; a null serial gives 1001-.
                doubleDataSet.add(row.getLong("materialid") + "-" + objectToString(row.getString("sn")));
            }
        }
        return doubleDataSet;
    }

    /**
     * 生成锁定记录编码：物料编码-序列号（无序列号时为物料编码）
     * @param material 物料
     * @param sn 序列号
     * @return 编码
     */
    public static String genLockNumber(DynamicObject material, String sn) {
        String materialNumber = material.getString("number");
        // E.g. material number M01 with serial 5 gives M01-5; a null or empty serial gives M01.
        if (sn == null || sn.isEmpty()) {
            return materialNumber;
        }
        return materialNumber + "-" + sn;
    }
}
