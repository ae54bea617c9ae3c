/*
 * Converts a header base quantity into an operation quantity for one operation row. getManftechMap
 * gathers the material, the units and the row's header and operation quantities into a map.
 * getOprQty reads that map by the same keys, so the two are used together.
 */
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工序单位换算辅助类
 */
public class OprUnitHelper {

    /**
     * 取工序行的单位换算信息：物料、表头基本单位、表头单位、表头数量与工序数量（换算比例）、工序单位
     *
     * @param manftech 工序计划
     * @param oprRow   工序行
     * @return 换算信息
     */
    public static Map<String, Object> getManftechMap(DynamicObject manftech, DynamicObject oprRow) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("material", manftech.getDynamicObject("material"));
        map.put("baseunit", manftech.getDynamicObject("baseunit"));
        map.put("headunit", oprRow.getDynamicObject("headunit"));
        map.put("headqty", oprRow.getBigDecimal("headqty"));
        map.put("operationqty", oprRow.getBigDecimal("operationqty"));
        map.put("oprunit", oprRow.getDynamicObject("oprunit"));
        return map;
    }

    /**
     * 表头基本数量折算为工序数量：基本单位折为表头单位，再乘以 工序数量/表头数量，按工序单位精度取位
     *
     * @param map     换算信息（getManftechMap）
     * @param baseQty 表头基本数量
     * @return 工序数量
     */
    public static BigDecimal getOprQty(Map<String, Object> map, BigDecimal baseQty) {
        if (baseQty == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject headUnit = (DynamicObject) map.get("headunit");
        // Without a header unit the base quantity is used as is; otherwise it is converted from
        // the base unit to the header unit for the material.
        BigDecimal headQty = headUnit == null ? baseQty
                : BillUnitAndQtytHelper.getDesQtyConv((DynamicObject) map.get("material"),
                        (DynamicObject) map.get("baseunit"), baseQty, headUnit);
        BigDecimal rateHead = (BigDecimal) map.get("headqty");
        BigDecimal rateOpr = (BigDecimal) map.get("operationqty");
        // A missing ratio, or a zero or negative header quantity, skips the ratio and returns the
        // header quantity unrounded.
        if (rateHead == null || rateOpr == null || rateHead.signum() <= 0) {
            return headQty;
        }
        // E.g. a header quantity of 10 with row headqty 5 and operationqty 2 gives 10*2/5 = 4.
        BigDecimal oprQty = headQty.multiply(rateOpr).divide(rateHead, MathContext.DECIMAL128);
        DynamicObject oprUnit = (DynamicObject) map.get("oprunit");
        if (oprUnit == null) {
            return oprQty;
        }
        // Rounded to the operation unit's precision, using the rounding mode UnitPrecisionUtils
        // derives from precisionaccount; without a unit the full-precision value is kept.
        return oprQty.setScale(oprUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(oprUnit.getString("precisionaccount")));
    }
}
