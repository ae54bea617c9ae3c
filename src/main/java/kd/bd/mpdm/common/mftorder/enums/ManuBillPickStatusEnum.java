package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单领料状态
 */
public enum ManuBillPickStatusEnum {
    NOBEGINWORK("A", "未领料");

    private final String value;
    private final String name;

    ManuBillPickStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
