/*
 * Exposes work-order task-status codes through getValue: NOBEGINWORK is A, SOMEENDWORK is C and
 * ENDWORK is D, and no constant carries B.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单任务状态（B 开工：InitBillHelper 的缺省值）
 */
public enum ManuBillTaskStatusEnum {
    /** 未开工 */
    NOBEGINWORK("A"),
    /** 部分完工 */
    SOMEENDWORK("C"),
    /** 完工 */
    ENDWORK("D");

    private final String value;

    ManuBillTaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
