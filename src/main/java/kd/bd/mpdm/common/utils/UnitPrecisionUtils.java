package kd.bd.mpdm.common.utils;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;

/**
 * 计量单位精度工具类
 */
public class UnitPrecisionUtils {

    /**
     * 取单位精度处理方式对应的 BigDecimal 舍入方式
     *
     * @param precisionAccount 精度处理方式：1 四舍五入，2 舍位，3 进位
     * @return BigDecimal.ROUND_* 取值，为空或未知时按四舍五入
     */
    public static int getPrecisionDeal(String precisionAccount) {
        return PrecisionAccountEnum.getEnumByVal(NumberUtils.toInt(precisionAccount, 1)).ordinal();
    }
}
