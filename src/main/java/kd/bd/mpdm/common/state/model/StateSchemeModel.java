/*
 * Holds one state scheme: a priority, a strategy, the ids of bills that satisfy it, and its rules
 * keyed by rule id in insertion order. The rule map starts empty and has no setter, so rules go in
 * through its getter; the bill id set stays null until it is set, so readers must allow for null.
 */
package kd.bd.mpdm.common.state.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 状态方案：策略、按规则id存放的状态规则，及符合本方案的单据id
 *
 */
public class StateSchemeModel {

    private Long id;

    private String name;

    /** 优先级，越小越先匹配 */
    private Integer priority;

    private StateStrategyModel stateStrategyModel;

    /** 符合本方案策略（及规则）的单据id */
    private Set<Long> sfSchemeIds;

    /** 状态规则id -> 状态规则 */
    private Map<Long, StateRuleModel> stateRuleModels = new LinkedHashMap<>(8);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public StateStrategyModel getStateStrategyModel() {
        return stateStrategyModel;
    }

    public void setStateStrategyModel(StateStrategyModel stateStrategyModel) {
        this.stateStrategyModel = stateStrategyModel;
    }

    public Set<Long> getSfSchemeIds() {
        return sfSchemeIds;
    }

    public void setSfSchemeIds(Set<Long> sfSchemeIds) {
        this.sfSchemeIds = sfSchemeIds;
    }

    public Map<Long, StateRuleModel> getStateRuleModels() {
        return stateRuleModels;
    }
}
