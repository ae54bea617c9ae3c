/*
 * Holds one state rule: the bill and status field it applies to, the target state by id and code,
 * and three maps of check conditions, automatic business entries and bill-control entries, each
 * keyed by a string id. The maps start empty, are never replaced and keep insertion order, so
 * entries are walked in the order they were added.
 */
package kd.bd.mpdm.common.state.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 状态规则：目标状态，及其校验（mm）、自动业务（bt）、单据控制（bc）分录
 *
 */
public class StateRuleModel {

    private Long id;

    private String name;

    /** 单据标识 */
    private String bill;

    /** 单据上的状态字段 */
    private String billfield;

    /** 目标状态id */
    private Long billstateid;

    /** 目标状态编码 */
    private String billstate;

    /** 校验单据id -> 该单据的校验条件 */
    private Map<String, Set<StateRuleMmModel>> stateRuleMmModel = new LinkedHashMap<>(8);

    /** 自动业务分录id -> 自动业务 */
    private Map<String, StateRuleBtModel> stateRuleBtModel = new LinkedHashMap<>(8);

    /** 单据控制分录id -> 单据控制 */
    private Map<String, StateRuleBcModel> stateRuleBcModel = new LinkedHashMap<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getBillfield() {
        return billfield;
    }

    public void setBillfield(String billfield) {
        this.billfield = billfield;
    }

    public Long getBillstateid() {
        return billstateid;
    }

    public void setBillstateid(Long billstateid) {
        this.billstateid = billstateid;
    }

    public String getBillstate() {
        return billstate;
    }

    public void setBillstate(String billstate) {
        this.billstate = billstate;
    }

    /**
     * These three getters return the live maps and no setters exist, so callers fill a rule by
     * putting entries into the maps they return.
     */
    public Map<String, Set<StateRuleMmModel>> getStateRuleMmModel() {
        return stateRuleMmModel;
    }

    public Map<String, StateRuleBtModel> getStateRuleBtModel() {
        return stateRuleBtModel;
    }

    public Map<String, StateRuleBcModel> getStateRuleBcModel() {
        return stateRuleBcModel;
    }
}
