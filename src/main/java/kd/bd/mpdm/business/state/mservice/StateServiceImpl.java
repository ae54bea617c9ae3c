/*
 * Runs project state handling for a set of bill ids: it matches each id to the first project state
 * scheme whose strategy condition it satisfies, checks that scheme's rules, and starts the
 * configured business services for the ids that pass. StateChange and getStateControlRules both
 * begin with getConditionStateScheme, which prunes the scheme list and records on each scheme
 * (setSfSchemeIds) which ids it owns. StateChange then narrows each scheme's id set through
 * checkRules before operationAutoBiz reads it, so only passing ids reach the business calls.
 * getStateControlRules instead looks up each id's current state and returns the control rules of
 * the matching state.
 */
package kd.bd.mpdm.business.state.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bd.mpdm.business.state.StateService;
import kd.bd.mpdm.business.state.helper.StateHelper;
import kd.bd.mpdm.common.state.enums.InspectionScopeEnum;
import kd.bd.mpdm.common.state.model.StateRuleBcModel;
import kd.bd.mpdm.common.state.model.StateRuleBtModel;
import kd.bd.mpdm.common.state.model.StateRuleMmModel;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.impl.RequestContextRunnable;

public class StateServiceImpl implements StateService {
    private static final Log logger = LogFactory.getLog(StateServiceImpl.class);

    /**
     * The result holds "stateScheme" (the pruned scheme list) and "errorList", a list of maps that
     * each carry "error_msg" and "error_ids". Business services are started on background threads
     * and are not awaited, so their outcome never appears in errorList.
     */
    @Override
    public Map<String, Object> StateChange(String operationKey, String bill, Set<Long> ids) {
        Map<String, Object> stateChange = new HashMap<>(2);
        List<Map<String, Object>> errorList = new ArrayList<>(8);
        // Adds to errorList any ids that no scheme matched; the returned list keeps only schemes
        // that own at least one id.
        List<StateSchemeModel> stateSchemes = getConditionStateScheme(bill, ids, stateChange, errorList);
        if (!stateSchemes.isEmpty()) {
            // Checking must come before operationAutoBiz, because checkRules shrinks each scheme's
            // sfSchemeIds to the ids that passed every rule, and operationAutoBiz sends only those
            // ids.
            List<Map<String, Object>> checkErrorList = checkOperationUpdateRules(operationKey, bill, stateSchemes);
            operationAutoBiz(operationKey, stateSchemes);
            errorList.addAll(checkErrorList);
        }
        stateChange.put("errorList", errorList);

        return stateChange;
    }

    /**
     * 获取满足筛选条件的项目状态方案
     *
     * @param bill 单据
     * @param ids  单据对应主键ID
     * @return 满足条件的项目状态方案
     */
    private List<StateSchemeModel> getConditionStateScheme(String bill, Set<Long> ids, Map<String, Object> stateChange,
        List<Map<String, Object>> errorList) {
        // The schemes are tried in the order this list returns them.
        List<StateSchemeModel> stateSchemes = StateHelper.getStateScheme(bill);
        // allTempIds is the caller's own set, not a copy, so matched ids are removed from the ids
        // passed in.
        Set<Long> allTempIds = ids;
        if (!stateSchemes.isEmpty()) {
            // The same list object is stored, so later removals through the iterator also show in
            // the stored value.
            stateChange.put("stateScheme", stateSchemes);
            // An explicit iterator is used so that schemes matching no id can be dropped while
            // looping.
            Iterator<StateSchemeModel> stateSchemeIt = stateSchemes.iterator();
            while (stateSchemeIt.hasNext()) {
                StateSchemeModel stateSchemeModel = stateSchemeIt.next();
                // 获取条件语句
                String condition = stateSchemeModel.getStateStrategyModel().getCondition();
                String conditionStr = StateUtils.getConditionStr(bill, condition);
                String selectField = StateUtils.getConditionPro(condition);
                // Only ids not yet claimed by an earlier scheme are tested, so each id belongs to
                // at most one scheme. Example: ids {1,2,3}; scheme A matches {1,2}, so scheme B is
                // tested against {3} only.
                Set<Long> successteIds = StateHelper.getConditionForIds(bill, allTempIds, conditionStr, selectField);
                // 如果单据没有满足条件的项目状态方案，直接移除
                if (successteIds.isEmpty()) {

                    stateSchemeIt.remove();
                } else {
                    // Removing claimed ids here is what leaves only the unmatched ids in
                    // allTempIds after the loop.
                    allTempIds.removeAll(successteIds);
                    stateSchemeModel.setSfSchemeIds(successteIds);
                }
            }
            // 如果单据没有满足条件的项目状态方案，添加到错误信息提示
            if (!allTempIds.isEmpty()) {
                Map<String, Object> errorMap = new HashMap<>(2);
                errorMap.put("error_msg", ResManager.loadKDString("未找到符合策略的项目状态方案。", "StateServiceImpl_9",
                    "bd-mpdm-business", new Object[0]));
                errorMap.put("error_ids", ids);
                errorList.add(errorMap);
            }
        } else {
            // No scheme is configured for this bill, so every passed id is reported.
            Map<String, Object> errorMap = new HashMap<>(2);
            errorMap.put("error_msg",
                ResManager.loadKDString("未找到相应项目状态方案。", "StateServiceImpl_10", "bd-mpdm-business", new Object[0]));
            errorMap.put("error_ids", ids);
            errorList.add(errorMap);
        }
        return stateSchemes;
    }

    /**
     * 调用业务微服务
     */
    private void invokeBizService(Set<Long> ids, Map.Entry<Long, StateRuleModel> stateRule,
        Map.Entry<String, StateRuleBtModel> btEntry, Map<String, Object> paramMap) {
        // Collects every call detail into a single log line, so a failed call can be traced to its
        // ids, state and target service.
        StringBuilder sb = new StringBuilder();
        // 添加调用微服务信息
        sb.append("ids:");
        sb.append(ids.toString());
        sb.append(" ,projectStateId:");
        sb.append(stateRule.getValue().getBillstateid());
        sb.append(" ,projectStateNumber:");
        sb.append(stateRule.getValue().getBillstate());
        StateRuleBtModel stateRuleBtModel = btEntry.getValue();
        sb.append(" ,cloud:");
        sb.append(stateRuleBtModel.getBtcloud());
        sb.append(" ,app:");
        sb.append(stateRuleBtModel.getBtapp());
        sb.append(" ,service:");
        sb.append(stateRuleBtModel.getBttriggerevent());
        sb.append(" ,method:");
        sb.append(stateRuleBtModel.getBtmethod());
        sb.append(" ,parameter:");
        sb.append(stateRuleBtModel.getBtparameter());

        // 参数为json字符串，解析后并入调用参数
        String parameters = stateRuleBtModel.getBtparameter();
        // Keys parsed from the JSON parameter are added after projectIds, projectStateId and
        // projectStateNumber, so a JSON key with one of those names replaces the value set by
        // operationAutoBiz.
        if (parameters != null && parameters.length() > 0) {
            Map<String, String> parameterMap = (Map<String, String>)SerializationUtils.fromJsonString(parameters, Map.class);
            paramMap.putAll(parameterMap);
        }
        try {
            // The cloud name is lowercased before dispatch; the reply is read as a map with
            // "success" and "msg" entries, which are only logged.
            Map<String, String> map =
                    (Map)DispatchServiceHelper.invokeBizService(stateRuleBtModel.getBtcloud().toLowerCase(),
                            stateRuleBtModel.getBtapp(), stateRuleBtModel.getBttriggerevent(),
                            stateRuleBtModel.getBtmethod(), new Object[]{paramMap});
            sb.append(String.format(ResManager.loadKDString("返回结果:", "StateServiceImpl_4", "bd-mpdm-business", new Object[0])));
            sb.append(",success:");
            sb.append(map.get("success"));
            sb.append(",msg:");
            sb.append(map.get("msg"));
            sb.append(String.format(ResManager.loadKDString("调用成功。", "StateServiceImpl_3", "bd-mpdm-business", new Object[0])));
            logger.info(sb.toString());
        } catch (Exception e) {
            sb.append(",");
            sb.append(ResManager.loadKDString("调用微服务发生异常。", "StateServiceImpl_7", "bd-mpdm-business", new Object[0]));
            logger.warn(sb.toString(), e);
        }
    }

    /**
     * 自动动作
     *
     * @param operationKey 操作类型
     * @param stateSchemes 符合条件的项目状态方案
     */
    private void operationAutoBiz(String operationKey, List<StateSchemeModel> stateSchemes) {
        // Runs after checkRules, so getSfSchemeIds holds only ids that passed the rules.
        for (StateSchemeModel stateSchemeModel : stateSchemes) {
            Set<Long> ids = stateSchemeModel.getSfSchemeIds();
            // A scheme whose ids were all rejected starts no service.
            if (ids != null && !ids.isEmpty()) {
                // 遍历该方案的项目状态规则
                for (Map.Entry<Long, StateRuleModel> stateRule : stateSchemeModel.getStateRuleModels().entrySet()) {
                    // 参数说明： projectIds : 单据id列表
                    // projectStateId: 项目状态id
                    // projectStateNumber：项目状态编码
                    Map<String, Object> paramMap = new HashMap<>(2);
                    paramMap.put("projectIds", ids);
                    paramMap.put("projectStateId", stateRule.getValue().getBillstateid());
                    paramMap.put("projectStateNumber", stateRule.getValue().getBillstate());
                    // 启动多个线程做自动业务，每个线程执行一个业务BT
                    for (Map.Entry<String, StateRuleBtModel> btEntry : stateRule.getValue().getStateRuleBtModel().entrySet()) {
                        // 每个线程使用独立的参数副本
                        Map<String, Object> btParamMap = new HashMap<>(paramMap);
                        // 将Session上下文传递到业务线程中
                        RequestContext rc = RequestContextCreator.createForThreadPool();
                        Runnable runnable = new RequestContextRunnable(() -> {
                            invokeBizService(ids, stateRule, btEntry, btParamMap);
                        }, rc);
                        // 包装线程，执行完毕后自动清理Threadlocal保存的数据
                        runnable = ThreadLifeCycleManager.wrapRunnable(runnable);
                        // 启动多个线程做自动业务，每个线程执行一个BT
                        new Thread(runnable).start();
                    }
                }
            }
        }
    }

    /**
     * 规则校验 并计算
     *
     * @param operationKey 操作类型
     * @param bill         对应单据
     * @param stateSchemes 符合条件的项目状态方案
     * @return 错误提示信息
     */
    private List<Map<String, Object>> checkOperationUpdateRules(String operationKey, String bill,
        List<StateSchemeModel> stateSchemes) {
        // 获取 对应操作在项目状态中的规则
        StateHelper.getRuleIdForstateScheme(operationKey, stateSchemes);
        // 获取所有的规则
        StateHelper.getStateRules(stateSchemes);
        // The two helper calls above run on the same scheme objects before checkRules reads their
        // rule models and condition settings.
        return checkRules(operationKey, bill, stateSchemes);
    }

    /**
     * 校验规则条件
     *
     * @param bill         单据
     * @param stateSchemes 含有待校验的单据id
     * @return 错误提示信息，只包含失败的
     */
    private List<Map<String, Object>> checkRules(String operationKey, String bill, List<StateSchemeModel> stateSchemes) {
        // 错误
        List<Map<String, Object>> errorList = new ArrayList<>(8);
        // Rules are applied one after another, and each rule narrows the scheme's sfSchemeIds, so
        // a later rule sees only ids that passed the earlier ones.
        for (StateSchemeModel stateSchemeModel : stateSchemes) {
            // 遍历规则
            for (Map.Entry<Long, StateRuleModel> stateRule : stateSchemeModel.getStateRuleModels().entrySet()) {
                // 进行校验规则条件 收集错误条件,
                for (Map.Entry<String, Set<StateRuleMmModel>> mmEntry : stateRule.getValue().getStateRuleMmModel()
                    .entrySet()) {
                    Set<StateRuleMmModel> mmSet = mmEntry.getValue();
                    for (StateRuleMmModel mm : mmSet) {
                        // 校验单据判断
                        Set<String> fileds = new HashSet<>(8);
                        // Placeholder names are taken from the custom tip only when a custom tip
                        // is used; otherwise fileds stays empty.
                        if (mm.isIstip()) {
                            // 自定义提示
                            String customTip = mm.getCustomtip();
                            fileds = getField(customTip);
                        }
                        // 1.当前操作单据规则
                        if (bill.equals(mm.getMmbill()) && !stateSchemeModel.getSfSchemeIds().isEmpty()) {
                            // 对应的语句
                            Set<String> formulaSrcFields = new HashSet<>(8);
                            String conditionStr =
                                StateUtils.getConditionStr(bill, mm.getCalculationformula(), formulaSrcFields);
                            // The fields used by the formula are joined with commas, for example
                            // {qty, price} becomes "qty,price"; no fields gives null.
                            StringBuilder selectField = new StringBuilder();
                            Iterator<String> iterator = formulaSrcFields.iterator();
                            while (iterator.hasNext()) {
                                selectField.append(iterator.next());
                                selectField.append(',');
                            }
                            Set<Long> successteIds = StateHelper.getConditionForIds(bill, stateSchemeModel.getSfSchemeIds(),
                                conditionStr,
                                selectField.length() == 0 ? null : selectField.substring(0, selectField.length() - 1));
                            Map<String, Object> errorMap = new HashMap<>(2);
                            if (!successteIds.isEmpty()) {
                                // Removing the passing ids leaves only the failing ones. Example:
                                // remaining {1,2,3}, formula true for {1,3}; the set becomes {2}.
                                stateSchemeModel.getSfSchemeIds().removeAll(successteIds);
                            }

                            if (mm.isIstip()) {
                                errorMap.put("error_msg", mm.getCustomtip());
                            } else {
                                errorMap.put("error_msg", ResManager.loadKDString("不满足规则条件。",
                                    "StateServiceImpl_8", "bd-mpdm-business", new Object[0]));
                            }
                            // failIds is the old set, which now holds only the failures, such as
                            // {2}; it is reported, and the scheme keeps only the passing ids, such
                            // as {1,3}.
                            Set<Long> failIds = stateSchemeModel.getSfSchemeIds();
                            errorMap.put("error_ids", failIds);
                            stateSchemeModel.setSfSchemeIds(successteIds);
                            if (!failIds.isEmpty()) {
                                errorList.add(errorMap);
                            }
                        } else {
                            // 2.根据条件匹配全量单据
                            if (InspectionScopeEnum.ALL.getValue().equals(mm.getInspectionscope())) {
                                if (!stateSchemeModel.getSfSchemeIds().isEmpty()) {
                                    // 获取计算条件对应字段
                                    StringBuilder calSelectFieldSB = new StringBuilder();
                                    // 对应的语句
                                    Set<String> formulaSrcFields = new HashSet<>(8);
                                    String calConditionStr = StateUtils.getConditionStr(mm.getMmbill(), mm.getCalculationformula(),
                                        formulaSrcFields);
                                    Iterator<String> formulaIterator = formulaSrcFields.iterator();
                                    while (formulaIterator.hasNext()) {
                                        calSelectFieldSB.append(formulaIterator.next());
                                        calSelectFieldSB.append(',');
                                    }
                                    // 获取过滤条件对应字段
                                    Set<String> conSelectFields = new HashSet<>(8);
                                    String conConditionStr = StateUtils.getConditionStr(mm.getMmbill(), mm.getConditionalfilter(),
                                        conSelectFields);
                                    StringBuilder conSelectFieldSB = new StringBuilder();
                                    Iterator<String> conSelectIterator = conSelectFields.iterator();
                                    while (conSelectIterator.hasNext()) {
                                        conSelectFieldSB.append(conSelectIterator.next());
                                        conSelectFieldSB.append(',');
                                    }
                                    // Both field lists lose the trailing comma, or become null
                                    // when the formula or filter names no field.
                                    String calSelectField =
                                        calSelectFieldSB.length() == 0 ? null : calSelectFieldSB.substring(0, calSelectFieldSB.length() - 1);
                                    String conSelectField =
                                        conSelectFieldSB.length() == 0 ? null : conSelectFieldSB.substring(0, conSelectFieldSB.length() - 1);
                                    // Without a custom tip, the helper returns the failing ids and
                                    // a fixed message is reported.
                                    if (!mm.isIstip()) {
                                        // 校验单据条件，返回不满足条件的id
                                        Set<Long> errorIds = StateHelper.checkBillCondition(mm.getMmbill(), mm.getMatchattribute(),
                                            stateSchemeModel.getSfSchemeIds(), calConditionStr, calSelectField, conConditionStr,
                                            conSelectField);
                                        // Failing ids are dropped from the scheme so later rules
                                        // and the business calls skip them.
                                        stateSchemeModel.getSfSchemeIds().removeAll(errorIds);
                                        if (!errorIds.isEmpty()) {
                                            Map<String, Object> errorMap = new HashMap<>(2);
                                            errorMap.put("error_msg",
                                                ResManager.loadKDString("不满足规则条件。", "StateServiceImpl_8", "bd-mpdm-business", new Object[0]));
                                            errorMap.put("error_ids", errorIds);
                                            errorList.add(errorMap);
                                        }
                                    } else {
                                        // With a custom tip, the helper also returns the field
                                        // values of the failing bills, under "idToBill", for
                                        // filling the tip's placeholders.
                                        Map<String, Object> noBillConditionMap = StateHelper.checkBillCondition(mm.getMmbill(),
                                            mm.getMatchattribute(), stateSchemeModel.getSfSchemeIds(), calConditionStr, calSelectField,
                                            conConditionStr, conSelectField, fileds);
                                        @SuppressWarnings("unchecked")
                                        Set<Long> errorIds = (Set<Long>)noBillConditionMap.get("idToStateSchemes");
                                        stateSchemeModel.getSfSchemeIds().removeAll(errorIds);
                                        if (!errorIds.isEmpty()) {
                                            Map<String, Object> errorMap = new HashMap<>(2);
                                            @SuppressWarnings("unchecked")
                                            Map<Long, Map<String, Object>> idToBill =
                                                (Map<Long, Map<String, Object>>)noBillConditionMap.get("idToBill");
                                            String error_msg = mm.getCustomtip();
                                            // Each ${field} in the tip is replaced by the
                                            // bracketed values of that field from every failing
                                            // bill. Example: tip "qty ${qty} too high" with bills
                                            // having qty 5 and 7 becomes "qty [5][7] too high".
                                            if (idToBill != null && !idToBill.isEmpty()) {
                                                for (String filed : fileds) {
                                                    StringBuilder sb = new StringBuilder();
                                                    for (Map.Entry<Long, Map<String, Object>> idToBillEntry : idToBill.entrySet()) {
                                                        sb.append('[');
                                                        sb.append(idToBillEntry.getValue().get(filed));
                                                        sb.append(']');
                                                    }
                                                    // The braces and dollar sign are escaped because
                                                    // replaceAll treats its first argument as a regular
                                                    // expression.
                                                    String str = "\\$\\{" + filed + "\\}";
                                                    // quoteReplacement keeps a $ or \ inside a field
                                                    // value from being read as a group reference.
                                                    error_msg = error_msg.replaceAll(str, Matcher.quoteReplacement(sb.toString()));
                                                }
                                            }
                                            errorMap.put("error_msg", error_msg);
                                            errorMap.put("error_ids", errorIds);
                                            errorList.add(errorMap);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Holds only failures; ids that passed every rule remain in each scheme's sfSchemeIds.
        return errorList;
    }

    /**
     * 解析自定义提示中 ${字段} 形式的字段名
     *
     * @return 解析后的字段
     */
    private Set<String> getField(String customTip) {
        Set<String> fields = new HashSet<>(8);
        // The non-greedy group stops at the first closing brace, so "${a}x${b}" yields a and b
        // rather than one name spanning both.
        Pattern p = Pattern.compile("\\$\\{(.*?)\\}");
        Matcher m = p.matcher(customTip);
        // 收集每个匹配到的字段名
        while (m.find()) {
            fields.add(m.group(1));
        }
        return fields;
    }

    /**
     * 获取项目状态控制规则
     *
     * @param bill 单据
     * @param ids  单据id
     * @return 控制规则数据及错误信息
     */
    @Override
    public Map<String, Object> getStateControlRules(String bill, Set<Long> ids) {
        // Shares getConditionStateScheme with StateChange, so the same first-match assignment of
        // ids to schemes applies.
        Map<String, Object> getStateBcEntry = new HashMap<>(2);
        List<Map<String, Object>> errorList = new ArrayList<>(8);
        List<StateSchemeModel> stateSchemes = getConditionStateScheme(bill, ids, getStateBcEntry, errorList);
        if (!stateSchemes.isEmpty()) {
            // 获取项目状态中的规则
            StateHelper.getRuleIdForstateScheme(stateSchemes);
            // 获取所有的规则
            StateHelper.getStateRules(stateSchemes);
            // 获取所有的ID，查询单据当前的项目状态ID
            Set<Long> projectId = new HashSet<>(8);
            // Gathers the ids of every remaining scheme so that current states are read in one
            // lookup.
            for (StateSchemeModel stateSchemeModel : stateSchemes) {
                projectId.addAll(stateSchemeModel.getSfSchemeIds());
            }
            // id, billstate
            Map<Long, Long> projectStates =
                StateHelper.getProjectState(bill,
                    stateSchemes.get(0).getStateRuleModels().entrySet().iterator().next().getValue().getBillfield(), projectId);
            // projectStates maps each id to its current state id; it is read using the bill field
            // of the first rule of the first scheme, and that field serves the ids of every
            // scheme.
            getStateBcentity(stateSchemes, projectStates, getStateBcEntry);
        }
        // The scheme list was put here only by getConditionStateScheme; removing it leaves just
        // "data" (when schemes matched) and "errorList".
        getStateBcEntry.remove("stateScheme");
        getStateBcEntry.put("errorList", errorList);

        return getStateBcEntry;
    }

    /**
     * Builds "data", mapping each bill id to the control rules of the state rule whose state id
     * equals the bill's current state.
     */
    private void getStateBcentity(List<StateSchemeModel> stateSchemes, Map<Long, Long> projectStates,
        Map<String, Object> getStateBcEntry) {
        if (!stateSchemes.isEmpty()) {
            // Keys are bill ids and values are lists of string maps; an id whose current state
            // matches no rule gets no entry.
            Map<Long, Object> data = new HashMap<>(1);
            for (StateSchemeModel stateSchemeModel : stateSchemes) {
                Set<Long> ids = stateSchemeModel.getSfSchemeIds();
                if (!ids.isEmpty()) {
                    // 遍历规则
                    for (Map.Entry<Long, StateRuleModel> ruleModels : stateSchemeModel.getStateRuleModels().entrySet()) {
                        for (Long id : ids) {
                            // projectStates.get returns null for an id with no recorded state, so
                            // such an id never matches.
                            if (ruleModels.getValue().getBillstateid().equals(projectStates.get(id))) {
                                Map<String, StateRuleBcModel> ruleBcModels = ruleModels.getValue().getStateRuleBcModel();
                                if (ruleBcModels != null) {
                                    List<Map<String, String>> bcList = new ArrayList<>(ruleBcModels.size());
                                    for (Map.Entry<String, StateRuleBcModel> ruleBcModelEntry : ruleBcModels.entrySet()) {
                                        // Each control rule is copied into a plain map; the filter
                                        // is stored under the key "bcconditionalfilter_tag".
                                        Map<String, String> ruleBcModel = new HashMap<>(5);
                                        ruleBcModel.put("bcbill", ruleBcModelEntry.getValue().getBcbill());
                                        ruleBcModel.put("bcmatchattribute", ruleBcModelEntry.getValue().getBcmatchattribute());
                                        ruleBcModel.put("bcconditionalfilter_tag", ruleBcModelEntry.getValue().getBcconditionalfilter());
                                        ruleBcModel.put("bccontroltype", ruleBcModelEntry.getValue().getBccontroltype());
                                        ruleBcModel.put("bcoperationobject", ruleBcModelEntry.getValue().getBcoperationobject());
                                        ruleBcModel.put("bcmethod", ruleBcModelEntry.getValue().getBcmethod());
                                        bcList.add(ruleBcModel);
                                    }
                                    // If several rules match the same id, the last one in
                                    // iteration order replaces the earlier lists.
                                    data.put(id, bcList);
                                }
                            }
                        }
                    }
                }
            }
            // "data" is set only when there are schemes; a rule without control rules adds nothing
            // for its ids.
            getStateBcEntry.put("data", data);
        }
    }

}
