/*
 * Exposes the work-order business-status code through getValue; NORMAL, stored as A, is the only
 * constant.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单业务状态
 */
public enum ManuBillBizStatusEnum {
    /** 正常 */
    NORMAL("A");

    private final String value;

    ManuBillBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
