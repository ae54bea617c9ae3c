// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// converts a material's quantity between units by the multi-unit rows (BaseDataServiceHelper.getMUConv).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {

    /** The quantity in the source unit converted to the target unit; unchanged, with a message, when no conversion. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId,
        StringBuilder message) {
        if (qty == null || desUnitId == null || srcUnitId == null || materialId == null) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null) {
            message.append("no unit conversion");
            return qty;
        }
        return qty.multiply(conv.getBigDecimal("numerator")).divide(conv.getBigDecimal("denominator"),
            MathContext.DECIMAL128);
    }
}
