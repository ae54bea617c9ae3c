/*
 * Holds one bill-check row of a state rule: the bill to check, its formula and filter, the
 * inspection scope, the match field, the bracket and logic strings, and an optional custom message
 * with its on/off flag. Content-based equals and hashCode let identical rows collapse into one
 * element of a hash set. setIstip turns a nullable Boolean into the primitive flag.
 */
package kd.bd.mpdm.common.state.model;

import java.util.Objects;

/**
 * 状态规则的单据校验：进入该状态前，校验单据须满足的计算公式
 *
 */
public class StateRuleMmModel {

    /** 校验单据标识 */
    private String mmbill;

    /** 计算公式（公式控件的 _tag 内容） */
    private String calculationformula;

    /** 过滤条件（条件控件的 _tag 内容），限定参与校验的单据数据 */
    private String conditionalfilter;

    /** 校验范围 {@link kd.bd.mpdm.common.state.enums.InspectionScopeEnum} */
    private String inspectionscope;

    private String leftbracket;

    private String logic;

    /** 校验单据上指向当前单据的匹配字段 */
    private String matchattribute;

    private String rightbracket;

    /** 自定义提示，可含 ${字段} */
    private String customtip;

    /** 是否使用自定义提示 */
    private boolean istip;

    public String getMmbill() {
        return mmbill;
    }

    public void setMmbill(String mmbill) {
        this.mmbill = mmbill;
    }

    public String getCalculationformula() {
        return calculationformula;
    }

    public void setCalculationformula(String calculationformula) {
        this.calculationformula = calculationformula;
    }

    public String getConditionalfilter() {
        return conditionalfilter;
    }

    public void setConditionalfilter(String conditionalfilter) {
        this.conditionalfilter = conditionalfilter;
    }

    public String getInspectionscope() {
        return inspectionscope;
    }

    public void setInspectionscope(String inspectionscope) {
        this.inspectionscope = inspectionscope;
    }

    public void setLeftbracket(String leftbracket) {
        this.leftbracket = leftbracket;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public String getMatchattribute() {
        return matchattribute;
    }

    public void setMatchattribute(String matchattribute) {
        this.matchattribute = matchattribute;
    }

    public void setRightbracket(String rightbracket) {
        this.rightbracket = rightbracket;
    }

    public String getCustomtip() {
        return customtip;
    }

    public void setCustomtip(String customtip) {
        this.customtip = customtip;
    }

    public boolean isIstip() {
        return istip;
    }

    public void setIstip(Boolean istip) {
        // A null Boolean becomes false, so the primitive field never receives null and no unboxing
        // error can occur.
        this.istip = Boolean.TRUE.equals(istip);
    }

    /** 同一分录行在查询结果中会重复出现，按内容判等以便在集合中去重 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also makes a null argument return false, and it accepts subclasses as
        // candidates for equality.
        if (!(o instanceof StateRuleMmModel)) {
            return false;
        }
        StateRuleMmModel that = (StateRuleMmModel)o;
        // All ten fields take part, with the strings compared through null-safe Objects.equals.
        return istip == that.istip && Objects.equals(mmbill, that.mmbill)
            && Objects.equals(calculationformula, that.calculationformula)
            && Objects.equals(conditionalfilter, that.conditionalfilter)
            && Objects.equals(inspectionscope, that.inspectionscope) && Objects.equals(leftbracket, that.leftbracket)
            && Objects.equals(logic, that.logic) && Objects.equals(matchattribute, that.matchattribute)
            && Objects.equals(rightbracket, that.rightbracket) && Objects.equals(customtip, that.customtip);
    }

    @Override
    public int hashCode() {
        // Only six of the ten fields are hashed, which still gives equal objects equal hashes.
        // Rows that differ only in brackets, logic or istip share a hash and are told apart by
        // equals.
        return Objects.hash(mmbill, calculationformula, conditionalfilter, inspectionscope, matchattribute, customtip);
    }
}
