/*
 * Holds the bill a state scheme applies to and its filter condition text; the bill can only be
 * set, while the condition can be set and read.
 */
package kd.bd.mpdm.common.state.model;

/**
 * 状态策略：方案适用的单据及其筛选条件
 *
 */
public class StateStrategyModel {

    /** 单据标识 */
    private String bill;

    /** 筛选条件（条件控件的 _tag 内容） */
    private String condition;

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
