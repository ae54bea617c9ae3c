/*
 * Converts a material quantity between two units through the material's unit conversion ratio,
 * rounding to the target unit's precision.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 单据单位与数量换算辅助类
 */
public class BillUnitAndQtytHelper {

    /**
     * 按物料的多计量单位换算，把源单位数量折成目标单位数量，按目标单位的精度和舍入方式取位
     *
     * @param material 物料（bd_material）
     * @param srcUnit  源单位
     * @param qty      源单位数量
     * @param desUnit  目标单位
     * @return 目标单位数量；无数量为 0，单位相同或缺物料、单位时原样返回，无换算关系时为 0
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        if (qty == null) {
            return BigDecimal.ZERO;
        }
        // When the units are the same or an input is missing, qty comes back unchanged and
        // unrounded, keeping whatever scale the caller passed.
        if (material == null || srcUnit == null || desUnit == null
                || srcUnit.getLong("id") == desUnit.getLong("id")) {
            return qty;
        }
        DynamicObject muConv = BaseDataServiceHelper.getMUConv(material.getLong("id"), srcUnit.getLong("id"),
                desUnit.getLong("id"));
        if (muConv == null) {
            return BigDecimal.ZERO;
        }
        // Multiplying before dividing means rounding happens only once. For example, qty 5 with
        // numerator 1 and denominator 3 into a unit of precision 2 gives 1.67 under half-up
        // rounding.
        return qty.multiply(muConv.getBigDecimal("numerator")).divide(muConv.getBigDecimal("denominator"),
                desUnit.getInt("precision"), UnitPrecisionUtils.getPrecisionDeal(desUnit.getString("precisionaccount")));
    }
}
