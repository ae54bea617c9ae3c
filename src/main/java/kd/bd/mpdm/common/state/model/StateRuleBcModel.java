/*
 * Plain holder for one bill-control row of a state rule, with one getter and one setter per field
 * and no other logic. It does not override equals or hashCode, unlike StateRuleMmModel. Two
 * objects with the same contents therefore stay distinct in a hash set, and identity decides
 * equality.
 */
package kd.bd.mpdm.common.state.model;

/**
 * 状态规则的单据控制：处于该状态时对其他单据的控制
 *
 */
public class StateRuleBcModel {

    private String bcbill;

    private String bcmatchattribute;

    /** 控制条件（条件控件的 _tag 内容） */
    private String bcconditionalfilter;

    private String bccontroltype;

    private String bcoperationobject;

    private String bcmethod;

    public String getBcbill() {
        return bcbill;
    }

    public void setBcbill(String bcbill) {
        this.bcbill = bcbill;
    }

    public String getBcmatchattribute() {
        return bcmatchattribute;
    }

    public void setBcmatchattribute(String bcmatchattribute) {
        this.bcmatchattribute = bcmatchattribute;
    }

    public String getBcconditionalfilter() {
        return bcconditionalfilter;
    }

    public void setBcconditionalfilter(String bcconditionalfilter) {
        this.bcconditionalfilter = bcconditionalfilter;
    }

    public String getBccontroltype() {
        return bccontroltype;
    }

    public void setBccontroltype(String bccontroltype) {
        this.bccontroltype = bccontroltype;
    }

    public String getBcoperationobject() {
        return bcoperationobject;
    }

    public void setBcoperationobject(String bcoperationobject) {
        this.bcoperationobject = bcoperationobject;
    }

    public String getBcmethod() {
        return bcmethod;
    }

    public void setBcmethod(String bcmethod) {
        this.bcmethod = bcmethod;
    }
}
