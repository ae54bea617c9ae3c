/*
 * Links each numeric precision-handling code to a java.math RoundingMode, which getEnumByVal looks
 * up.
 */
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式（precisionaccount）：1 四舍五入，2 舍位，3 进位
 */
public enum PrecisionAccountEnum {
    ROUND_HALF_UP(1, RoundingMode.HALF_UP),
    ROUND_DOWN(2, RoundingMode.DOWN),
    ROUND_UP(3, RoundingMode.UP);

    private final int val;
    private final RoundingMode roundingMode;

    PrecisionAccountEnum(int val, RoundingMode roundingMode) {
        this.val = val;
        this.roundingMode = roundingMode;
    }

    /**
     * 按精度处理方式的值取舍入方式
     *
     * @param val 精度处理方式
     * @return 舍入方式，未知的值按四舍五入
     */
    public static RoundingMode getEnumByVal(int val) {
        // Scans the three constants in turn. For example, val 2 returns DOWN, while 0 or 7 match
        // nothing and fall through to HALF_UP rather than failing.
        for (PrecisionAccountEnum e : values()) {
            if (e.val == val) {
                return e.roundingMode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}
