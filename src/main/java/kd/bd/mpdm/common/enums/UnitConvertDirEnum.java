/*
 * Maps each unit conversion direction to the one-letter code stored on the material, read back
 * through getValue.
 */
package kd.bd.mpdm.common.enums;

/**
 * 物料的单位换算方向（bd_material.unitconvertdir）
 */
public enum UnitConvertDirEnum {
    /** 库存单位换算辅助单位 */
    UINV_U2ND("A"),
    /** 辅助单位换算库存单位 */
    U2ND_UINV("B"),
    /** 双向换算 */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
