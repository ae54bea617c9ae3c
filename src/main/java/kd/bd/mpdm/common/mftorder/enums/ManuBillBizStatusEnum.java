package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单业务状态
 */
public enum ManuBillBizStatusEnum {
    NORMAL("A", "正常");

    private final String value;
    private final String name;

    ManuBillBizStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
