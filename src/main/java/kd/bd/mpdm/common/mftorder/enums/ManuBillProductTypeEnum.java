package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单产品类型
 */
public enum ManuBillProductTypeEnum {
    MAIN("C", "主产品");

    private final String value;
    private final String name;

    ManuBillProductTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
