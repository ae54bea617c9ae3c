/*
 * Exposes the work-order pick-status code through getValue; NOBEGINWORK, stored as A, is the only
 * constant.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单领料状态
 */
public enum ManuBillPickStatusEnum {
    /** 未领料 */
    NOBEGINWORK("A");

    private final String value;

    ManuBillPickStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
