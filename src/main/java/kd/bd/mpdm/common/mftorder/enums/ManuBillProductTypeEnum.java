/*
 * Exposes the work-order product-type code through getValue; MAIN, stored as C, is the only
 * constant.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单产品类型
 */
public enum ManuBillProductTypeEnum {
    /** 主产品 */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
