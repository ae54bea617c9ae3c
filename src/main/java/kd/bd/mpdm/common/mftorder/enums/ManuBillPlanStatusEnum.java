package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单计划状态
 */
public enum ManuBillPlanStatusEnum {
    PLAN("A", "计划");

    private final String value;
    private final String name;

    ManuBillPlanStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
