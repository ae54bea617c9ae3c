package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单任务状态（B 开工：InitBillHelper 的缺省值）
 */
public enum ManuBillTaskStatusEnum {
    NOBEGINWORK("A", "未开工"),
    SOMEENDWORK("C", "部分完工"),
    ENDWORK("D", "完工");

    private final String value;
    private final String name;

    ManuBillTaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
