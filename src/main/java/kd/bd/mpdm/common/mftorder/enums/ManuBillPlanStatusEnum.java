/*
 * Exposes the work-order plan-status code through getValue; PLAN, stored as A, is the only
 * constant.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单计划状态
 */
public enum ManuBillPlanStatusEnum {
    /** 计划 */
    PLAN("A");

    private final String value;

    ManuBillPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
