/*
 * Lists the inspection scope codes used by state rule check rows. Each constant carries the string
 * code that is stored, which getValue returns.
 */
package kd.bd.mpdm.common.state.enums;

/**
 * 状态规则单据校验的校验范围
 *
 */
public enum InspectionScopeEnum {

    /** 全部：校验单据上通过匹配字段关联到当前单据的全部数据 */
    ALL("A");

    private final String value;

    InspectionScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
