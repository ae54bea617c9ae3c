package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 辅助单位数量换算工具类
 */
public class AuxQtyAndUnitHelper {

    /**
     * 把分录上的数量按物料的多计量单位换算为辅助单位数量
     *
     * @param entry 分录
     * @param material 物料（bd_material）
     * @param auxUnit 辅助单位，为空时取分录上辅助单位字段的值
     * @param qtyKey 数量字段
     * @param unitKey 数量所用单位字段
     * @param auxUnitKey 辅助单位字段
     * @return 辅助单位数量；没有辅助单位时为 null
     */
    public static BigDecimal changeUntAndQty(DynamicObject entry, DynamicObject material, DynamicObject auxUnit,
            String qtyKey, String unitKey, String auxUnitKey) {
        DynamicObject desUnit = auxUnit;
        if (desUnit == null && entry.get(auxUnitKey) instanceof DynamicObject) {
            desUnit = entry.getDynamicObject(auxUnitKey);
        }
        if (desUnit == null) {
            return null;
        }
        return BillUnitAndQtytHelper.getDesQtyConv(material, entry.getDynamicObject(unitKey),
                entry.getBigDecimal(qtyKey), desUnit);
    }
}
