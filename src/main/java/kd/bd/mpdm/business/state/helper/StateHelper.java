/*
 * Loads state management data for a bill and checks bill data against it. getStateScheme returns
 * the enabled schemes for a bill, ordered by priority. Either getRuleIdForstateScheme overload
 * then puts an empty StateRuleModel into each scheme's rule map, keyed by rule id. getStateRules
 * must run after that: it reads those keys and fills the same model instances in place. The two
 * checkBillCondition overloads group bill rows by a match field and report the groups where some
 * rows meet the base condition but fail the rule's calculation condition; buildCalTreeNodes builds
 * a field tree for the strategy designer.
 */
package kd.bd.mpdm.business.state.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.state.model.StateRuleBcModel;
import kd.bd.mpdm.common.state.model.StateRuleBtModel;
import kd.bd.mpdm.common.state.model.StateRuleMmModel;
import kd.bd.mpdm.common.state.model.StateRuleModel;
import kd.bd.mpdm.common.state.model.StateSchemeModel;
import kd.bd.mpdm.common.state.model.StateStrategyModel;
import kd.bd.mpdm.common.state.utils.StateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 状态管理业务处理
 *
 */
public class StateHelper {

    /**
     * 获取状态策略的字段树
     *
     * @param parameter 树控件构建参数
     * @return 树节点
     */
    public static TreeNode buildCalTreeNodes(BillTreeBuildParameter parameter) {

        // The root node has an empty id. Any field node whose parent cannot be found is moved
        // under it, so the result is always a single tree.
        MainEntityType mainType = parameter.getMainType();
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);

        // 构造当前实体的字段 和 分录节点
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);

        // 构造实体树
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        // Every node is indexed before any linking. This lets the second loop find a parent even
        // when the parent comes later in the list.
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        for (TreeNode node : fldNodes) {
            // 没有父节点的挂到单据根节点下
            TreeNode parentNode = nodeMap.get(node.getParentid());
            // A null or unknown parent id both give no parent here. For example, a field whose
            // parent id names an entry absent from the list becomes a direct child of the bill
            // node.
            if (parentNode == null) {
                // The parent id is rewritten to the root's id, so the node's parent link agrees
                // with the child list it is added to.
                node.setParentid(billNode.getId());
                billNode.addChild(node);
                continue;
            }
            // Children are appended in the order of fldNodes, so the tree keeps the order that
            // BillFieldEntityHelper returned.
            parentNode.addChild(node);
        }
        return billNode;
    }

    /**
     * 根据单据查询启用的状态方案，按优先级排序
     * @param bill 单据标识
     * @return 启用状态的的状态方案
     */
    public static List<StateSchemeModel> getStateScheme(String bill) {

        // Besides the scheme's own fields, the strategy's bill number and condition are read
        // through the statestrategy reference, so no second query is needed.
        String selectFields = StateUtils.getSelects(new String[]{"id", "name", "priority", "statestrategy.bill.number", "statestrategy.condition_tag"});
        QFilter billFilter = new QFilter("statestrategy.bill.number", "=", bill);
        QFilter openFilter = new QFilter("open", "=", Boolean.TRUE);
        // A scheme is returned only if all four filters hold: the bill number matches, open is
        // true, status is C and enable is 1.
        QFilter statusFilter = new QFilter("status", "=", 'C');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        List<StateSchemeModel> stateSchemes = new ArrayList<>(16);
        // The last argument orders rows by priority, and the list is built in row order. Callers
        // therefore get schemes in priority order.
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getStateScheme", "mpdm_statescheme", selectFields,
                new QFilter[]{billFilter,openFilter,statusFilter,enableFilter}, "priority")) {

            for (Row row : ds) {
                // A new scheme is built for each row. Only id, name, priority and the strategy's
                // bill and condition are set; the rule map stays empty until
                // getRuleIdForstateScheme fills it.
                StateSchemeModel stateSchemeModel = new StateSchemeModel();
                stateSchemeModel.setId(row.getLong("id"));
                stateSchemeModel.setName(row.getString("name"));
                stateSchemeModel.setPriority(row.getInteger("priority"));
                StateStrategyModel stateStrategyModel = new StateStrategyModel();
                stateStrategyModel.setBill(row.getString("statestrategy.bill.number"));
                stateStrategyModel.setCondition(row.getString("statestrategy.condition_tag"));
                stateSchemeModel.setStateStrategyModel(stateStrategyModel);
                stateSchemes.add(stateSchemeModel);
            }
        }
        return stateSchemes;
    }

    /**
     * 根据传入的ids查询满足条件的单据id
     *
     * @param bill            单据标识
     * @param ids             单据id集合
     * @param conditionStr    条件
     * @param selectField     查询字段
     * @return 满足条件的单据id
     */
    public static Set<Long> getConditionForIds(String bill,Set<Long> ids,String conditionStr ,String selectField) {
        // This stays empty if no id passes both filters. An empty ids set therefore yields an
        // empty result.
        Set<Long> idToStateSchemes = new HashSet<>();
        String selectFields = StateUtils.getSelects(new String[]{"id", selectField});
        // The id filter runs in the query, and conditionStr is applied afterwards to the returned
        // DataSet. selectField is added to the select list so the condition expression has those
        // columns to test.
        QFilter idsFilter = new QFilter("id", "in", ids);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getConditionForIds", bill, selectFields,
                new QFilter[]{idsFilter}, null).where(conditionStr)) {

            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                // Collecting into a Set means an id seen on several rows is kept once.
                idToStateSchemes.add(row.getLong("id"));
            }
            return idToStateSchemes;
        }

    }

    /**
     * 根据状态方案加载状态规则id，将状态规则id放入状态方案中
     *
     * @param stateSchemes    状态方案集合
     */
    public static void getRuleIdForstateScheme(List<StateSchemeModel> stateSchemes) {

        // Only the schemes passed in are queried. The query returns one row per rule entry, so a
        // scheme with three rule entries gives three rows.
        Set<Long> stateSchemesIds = stateSchemes.stream().map(StateSchemeModel::getId).collect(Collectors.toSet());
        String selectFields = StateUtils.getSelects(new String[]{"id", "entryentity.staterule.id","entryentity.staterule.billstate.number"});
        QFilter idsFilter = new QFilter("id", "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getStateRulesForstateScheme", "mpdm_statescheme", selectFields,
                new QFilter[]{idsFilter}, null)) {
            for (Row row : ds) {
                // Each row scans the whole scheme list. A placeholder is added only when the
                // scheme id matches and that rule id is not yet a key, so a repeated entry never
                // replaces a model already present.
                stateSchemes.stream()
                        .filter(s -> s.getId().equals(row.getLong("id")) && s.getStateRuleModels().get(row.getLong("entryentity.staterule.id")) == null)
                        .forEach(stateSchemeModel -> stateSchemeModel.getStateRuleModels().put(row.getLong("entryentity.staterule.id"), new StateRuleModel()));
            }
        }
    }

    /**
     * 根据状态方案和当前状态获取对应的规则id，放入状态方案中
     *
     * @param state        当前单据动态对象的状态
     * @param stateSchemes 根据状态方案加载状态规则集合
     */
    public static void getRuleIdForstateScheme(String state, List<StateSchemeModel> stateSchemes) {

        // This overload runs the same query as the one above but keeps only rules whose bill state
        // number equals state.
        Set<Long> stateSchemesIds = stateSchemes.stream().map(StateSchemeModel::getId).collect(Collectors.toSet());
        String selectFields = StateUtils.getSelects(new String[]{"id", "entryentity.staterule.id","entryentity.staterule.billstate.number"});
        QFilter idsFilter = new QFilter("id", "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getStateRulesForstateScheme", "mpdm_statescheme", selectFields,
                new QFilter[]{idsFilter}, null)) {
            for (Row row : ds) {
                String number = row.getString("entryentity.staterule.billstate.number");
                // The match ignores case, so "a" and "A" match. Rows with a null state number are
                // skipped. state itself must not be null, because equalsIgnoreCase is called on
                // it.
                if (number != null && state.equalsIgnoreCase(number)){
                    stateSchemes.stream()
                            .filter(s -> s.getId().equals(row.getLong("id")) && s.getStateRuleModels().get(row.getLong("entryentity.staterule.id")) == null)
                            .forEach(stateSchemeModel -> stateSchemeModel.getStateRuleModels().put(row.getLong("entryentity.staterule.id"), new StateRuleModel()));
                }
            }
        }
    }


    /**
     * 根据状态规则id加载状态规则明细信息，将规则id对应的信息放入状态规则中
     *
     * @param stateSchemes 根据状态方案加载状态规则集合
     */
    public static void getStateRules(List<StateSchemeModel> stateSchemes) {

        // The rule ids of all schemes are merged into one set, so a rule shared by several schemes
        // is queried only once.
        Set<Long> ruleIds = new HashSet<>();
        for (StateSchemeModel stateSchemeModel : stateSchemes) {
            ruleIds.addAll(stateSchemeModel.getStateRuleModels().keySet());
        }
        String selectFields = StateUtils.getSelects(new String[]{"id", "name","bill", "billfield", "billstate.number",
                "mmentryentity", "mmentryentity.mmbill.id", "mmentryentity.mmbill.number", "mmentryentity.calculationformula_tag",
                "mmentryentity.conditionalfilter_tag", "mmentryentity.inspectionscope", "mmentryentity.leftbracket", "mmentryentity.logic",
                "mmentryentity.matchattribute", "mmentryentity.rightbracket", "billstate.id",
                "btentryentity.btbill", "btentryentity.bttriggerevent", "btentryentity.bttriggertype", "btentryentity", "btentryentity.id",
                "btentryentity.btcloud.number", "btentryentity.btapp.number", "btentryentity.btmethod", "bcentryentity",
                "bcentryentity.bcbill", "bcentryentity.bcmatchattribute", "bcentryentity.bcconditionalfilter_tag",
                "bcentryentity.bccontroltype", "bcentryentity.bcoperationobject", "bcentryentity.id","btentryentity.parameter",
                "mmentryentity.istip", "mmentryentity.customtip","bcentryentity.bcmethod"});

        QFilter idsFilter = new QFilter("id", "in", ruleIds);
        // A rule can come back as several rows, one for each row of its validation, notification
        // and control entries. For this reason each block below adds to the model rather than
        // replacing it.
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getStateRules", "mpdm_staterule", selectFields,
                new QFilter[]{idsFilter}, null)) {
            for (Row row : ds) {

                // The same rule id may be a key in several schemes, each holding its own instance.
                // Every row is applied to each of them.
                for (StateSchemeModel stateSchemeModel : stateSchemes) {
                    StateRuleModel stateRuleModel = stateSchemeModel.getStateRuleModels().get(row.getLong("id"));
                    if (stateRuleModel == null) {
                        continue;
                    }
                    // 状态规则头部信息
                    if (stateRuleModel.getId() == null) {
                        // A null id marks a placeholder that has not been filled. The header
                        // fields are therefore set only from the first row seen for this rule.
                        stateRuleModel.setId(row.getLong("id"));
                        stateRuleModel.setName(row.getString("name"));
                        stateRuleModel.setBillfield(row.getString("billfield"));
                        stateRuleModel.setBill(row.getString("bill"));
                        stateRuleModel.setBillstateid(row.getLong("billstate.id"));
                        stateRuleModel.setBillstate(row.getString("billstate.number"));
                    }

                    // 单据校验分录信息
                    Set<StateRuleMmModel> stateRuleMmModels = stateRuleModel.getStateRuleMmModel().get(row.getString("mmentryentity.mmbill.id"));
                    // Validation entries are grouped into sets keyed by the validation bill id. An
                    // existing set is extended, so several entries for one bill collect under the
                    // same key.
                    if (stateRuleMmModels == null) {
                        stateRuleMmModels = new HashSet<>(8);
                    }
                    // An entry value of 0 means this row carries no validation entry. The set is
                    // stored under the key only when an entry is actually added, so no empty sets
                    // are stored.
                    if (row.getLong("mmentryentity").longValue()!=0) {
                        StateRuleMmModel stateRuleMmModel = new StateRuleMmModel();
                        stateRuleMmModel.setMmbill(row.getString("mmentryentity.mmbill.number"));
                        stateRuleMmModel.setCalculationformula(row.getString("mmentryentity.calculationformula_tag"));
                        stateRuleMmModel.setConditionalfilter(row.getString("mmentryentity.conditionalfilter_tag"));
                        stateRuleMmModel.setInspectionscope(row.getString("mmentryentity.inspectionscope"));
                        stateRuleMmModel.setLeftbracket(row.getString("mmentryentity.leftbracket"));
                        stateRuleMmModel.setLogic(row.getString("mmentryentity.logic"));
                        stateRuleMmModel.setMatchattribute(row.getString("mmentryentity.matchattribute"));
                        stateRuleMmModel.setRightbracket(row.getString("mmentryentity.rightbracket"));
                        stateRuleMmModel.setCustomtip(row.getString("mmentryentity.customtip"));
                        stateRuleMmModel.setIstip(row.getBoolean("mmentryentity.istip"));
                        stateRuleMmModels.add(stateRuleMmModel);
                        // The key is the validation bill id as a string, while the model itself
                        // stores the bill number.
                        stateRuleModel.getStateRuleMmModel().put(row.getString("mmentryentity.mmbill.id"), stateRuleMmModels);
                    }

                    // 通知规则分录信息
                    StateRuleBtModel stateRuleBtModel = stateRuleModel.getStateRuleBtModel().get(row.getString("btentryentity"));
                    // A new notification model is built only when no model was found and the row
                    // has a non-zero notification entry. Rows from the other entry kinds add
                    // nothing here.
                    if (stateRuleBtModel == null && row.getLong("btentryentity").longValue()!=0) {
                        stateRuleBtModel = new StateRuleBtModel();
                        stateRuleBtModel.setBtbill(row.getString("btentryentity.btbill"));
                        stateRuleBtModel.setBttriggerevent(row.getString("btentryentity.bttriggerevent"));
                        stateRuleBtModel.setBttriggertype(row.getString("btentryentity.bttriggertype"));
                        stateRuleBtModel.setBtcloud(row.getString("btentryentity.btcloud.number"));
                        stateRuleBtModel.setBtapp(row.getString("btentryentity.btapp.number"));
                        stateRuleBtModel.setBtmethod(row.getString("btentryentity.btmethod"));
                        stateRuleBtModel.setBtparameter(row.getString("btentryentity.parameter"));
                        // Notification models are stored under the entry id as a string.
                        stateRuleModel.getStateRuleBtModel().put(row.getString("btentryentity.id"), stateRuleBtModel);
                    }

                    // 单据控制信息
                    StateRuleBcModel stateRuleBcModel = stateRuleModel.getStateRuleBcModel().get(row.getString("bcentryentity"));
                    // This follows the same rule as the notification block. A control model is
                    // created only for rows whose control entry is non-zero, and it is stored
                    // under the control entry id.
                    if (stateRuleBcModel == null && row.getLong("bcentryentity").longValue()!=0) {
                        stateRuleBcModel = new StateRuleBcModel();
                        stateRuleBcModel.setBcbill(row.getString("bcentryentity.bcbill"));
                        stateRuleBcModel.setBcconditionalfilter(row.getString("bcentryentity.bcconditionalfilter_tag"));
                        stateRuleBcModel.setBccontroltype(row.getString("bcentryentity.bccontroltype"));
                        stateRuleBcModel.setBcmatchattribute(row.getString("bcentryentity.bcmatchattribute"));
                        stateRuleBcModel.setBcoperationobject(row.getString("bcentryentity.bcoperationobject"));
                        stateRuleBcModel.setBcmethod(row.getString("bcentryentity.bcmethod"));
                        stateRuleModel.getStateRuleBcModel().put(row.getString("bcentryentity.id"), stateRuleBcModel);
                    }
                    stateSchemeModel.getStateRuleModels().put(row.getLong("id"), stateRuleModel);
                }
            }
        }
    }


    /**
     * 根据单据的matchattribute字段和动态对象的UID 对比数据状态是否满足状态规则
     *
     * @param bill            单据标识
     * @param matchattribute  动态对象匹配字段matchattribute
     * @param stateSchemesIds 状态方案id集合
     * @return 不满足校验单据要求的状态方案id
     */
    public static Set<Long> checkBillCondition(String bill, String matchattribute,Set<Long> stateSchemesIds ,String calConditionStr, String calSelectField
            ,  String conConditionStr, String conSelectField ) {
        // Each value returned is a match-field value, taken from stateSchemesIds, whose rows did
        // not all pass the calculation condition.
        Set<Long> idToStateSchemes = new HashSet<>(1);
        Map<Long, Set<Object>> countMap1 = new HashMap<>(8);

        // 查询单据所有满足条件的UID
        String selectFields = StateUtils.getSelects(new String[]{"id", matchattribute,conSelectField});
        // stateSchemesIds is compared with the match field of the target bill, not with the bill's
        // own id.
        QFilter idsFilter = new QFilter(matchattribute, "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_checkBillCondition", bill, selectFields,
                new QFilter[]{idsFilter}, null).where(conConditionStr)) {

            for (Row row : ds) {
                // Rows whose match value is null or not a Long are skipped, so they are never
                // counted.
                if (row.get(matchattribute) instanceof Long) {
                    Set<Object> countMap1Set = countMap1.get(row.getLong(matchattribute));
                    if (countMap1Set == null) {
                        countMap1Set = new HashSet<>(8);
                    }
                    // The bill ids are kept in a set, so entry rows of the same bill count once.
                    // The sizes compared later are counts of distinct bills.
                    countMap1Set.add(row.get("id"));
                    countMap1.put(row.getLong(matchattribute), countMap1Set);
                }
            }
        }

        // 查询单据数据状态满足状态规则条件的UID
        Map<Long, Set<Object>> countMap2 = new HashMap<>(countMap1.size());
        // The second query adds the calculation fields and applies both conditions. Its groups
        // therefore hold the rows of the first query that also pass the calculation condition.
        selectFields = StateUtils.getSelects(new String[]{selectFields,calSelectField});
        idsFilter = new QFilter(matchattribute, "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_checkBillCondition2", bill, selectFields,
                new QFilter[]{idsFilter}, null).where(calConditionStr).where(conConditionStr)) {

            for (Row row : ds) {
                if (row.get(matchattribute) instanceof Long) {
                    Set<Object> countMap2Set = countMap2.get(row.getLong(matchattribute));
                    if (countMap2Set == null) {
                        countMap2Set = new HashSet<>(8);
                    }
                    countMap2Set.add(row.get("id"));
                    countMap2.put(row.getLong(matchattribute), countMap2Set);
                }
            }
        }

        //对比第一次和第二次查询结果的UID集合长度
        for (Map.Entry<Long, Set<Object>> countMap1Entry : countMap1.entrySet()) {

            // For example, if match value 100 has bills {1,2,3} in the first query but only {1,3}
            // in the second, then 3 is not equal to 2 and 100 is reported. A value with no passing
            // bills at all is reported too. A value with no rows in the first query is never
            // reported.
            if (countMap2.get(countMap1Entry.getKey()) == null ||
                    countMap1Entry.getValue().size() != countMap2.get(countMap1Entry.getKey()).size()) {
                idToStateSchemes.add(countMap1Entry.getKey());
            }
        }

        // 返回不满足单据映射UID要求的状态方案
        return idToStateSchemes;
    }

    /**
     * 根据单据的matchattribute字段和动态对象的UID 对比数据状态是否满足状态规则
     *
     * @param bill            单据标识
     * @param matchattribute  动态对象匹配字段matchattribute
     * @param stateSchemesIds 状态方案id集合
     * @return 不满足校验单据要求的状态方案id
     */
    public static Map<String, Object> checkBillCondition(String bill, String matchattribute, Set<Long> stateSchemesIds,
                                                         String calConditionStr, String calSelectField,
                                                         String conConditionStr, String conSelectField,  Set<String> fileds) {


        // The result always holds two keys. "idToStateSchemes" holds the failing match values, as
        // in the overload above, and "idToBill" maps a bill id to the requested field values of
        // the bills that failed.
        Map<String, Object> noBillConditionMap = new HashMap<>(2);
        Set<Long> idToStateSchemes = new HashSet<>(1);
        Map<Long, Map<String, Object>> idToBill = new HashMap<>(8);
        Map<Long, Set<Object>> countMap1 = new HashMap<>(8);

        // 查询单据所有满足条件的UID
        String selectFields = StateUtils.getSelects(new String[]{"id", matchattribute,conSelectField});
        // Each requested field is added to the select list so its value can be read from the row.
        // fileds must not be null.
        if (!fileds.isEmpty()) {
            for (String filed : fileds) {
                selectFields = StateUtils.getSelects(new String[]{selectFields, filed});
            }
        }
        QFilter idsFilter = new QFilter(matchattribute, "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_checkBillCondition", bill, selectFields,
                new QFilter[]{idsFilter}, null).where(conConditionStr)) {

            for (Row row : ds) {
                if (row.get(matchattribute) instanceof Long) {
                    Set<Object> countMap1Set = countMap1.get(row.getLong(matchattribute));
                    if (countMap1Set == null) {
                        countMap1Set = new HashSet<>(8);
                    }
                    countMap1Set.add(row.get("id"));
                    countMap1.put(row.getLong(matchattribute), countMap1Set);

                    // Field values are captured for every bill that passes the base condition. If
                    // fileds is empty, idToBill stays empty.
                    if (!fileds.isEmpty()) {
                        Map<String, Object> map = new HashMap<>(8);
                        for (String filed : fileds) {
                            map.put(filed, row.get(filed));
                        }
                        // The map is keyed by bill id. A later row of the same bill overwrites the
                        // earlier one, so the values kept come from its last row.
                        idToBill.put(row.getLong("id"), map);
                    }
                }
            }
        }

        // 查询单据数据状态满足状态规则条件的UID
        Map<Long, Set<Object>> countMap2 = new HashMap<>(countMap1.size());
        selectFields = StateUtils.getSelects(new String[]{selectFields,calSelectField});
        idsFilter = new QFilter(matchattribute, "in", stateSchemesIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_checkBillCondition2", bill, selectFields,
                new QFilter[]{idsFilter}, null).where(calConditionStr).where(conConditionStr)) {

            for (Row row : ds) {
                if (row.get(matchattribute) instanceof Long) {
                    Set<Object> countMap2Set = countMap2.get(row.getLong(matchattribute));
                    if (countMap2Set == null) {
                        countMap2Set = new HashSet<>(8);
                    }
                    countMap2Set.add(row.get("id"));
                    countMap2.put(row.getLong(matchattribute), countMap2Set);

                    // Bills that also pass the calculation condition are removed here. For
                    // example, with bills {1,2,3} captured and {1,3} passing, idToBill keeps only
                    // bill 2.
                    idToBill.remove(row.getLong("id"));
                }
            }
        }

        //对比第一次和第二次查询结果的UID集合长度
        for (Map.Entry<Long, Set<Object>> countMap1Entry : countMap1.entrySet()) {

            // The group comparison is the same as in the other overload, with the same example:
            // sizes 3 and 2 mark the match value as failing.
            if (countMap2.get(countMap1Entry.getKey()) == null ||
                    countMap1Entry.getValue().size() != countMap2.get(countMap1Entry.getKey()).size()) {
                idToStateSchemes.add(countMap1Entry.getKey());
            }
        }

        noBillConditionMap.put("idToStateSchemes", idToStateSchemes);
        noBillConditionMap.put("idToBill", idToBill);
        // 返回不满足单据映射UID要求的状态方案
        return noBillConditionMap;
    }


    /**
     * 根据pageBill和ids获取状态策略数据
     *
     * @param pageBill 表单标识
     * @param stateIds 状态底表id
     * @param select   查询字段
     * @return 单据动态对象
     */
    public static DynamicObject[] getState(String pageBill, Set<Long> stateIds, String select) {

        // pjsuptime and pjsupuser are always added to the caller's select string. The result is
        // loaded as full DynamicObject instances of pageBill rather than as DataSet rows.
        String selectFields = StateUtils.getSelects(new String[]{"id",select,"pjsuptime","pjsupuser"});
        QFilter idsFilter = new QFilter("id", "in", stateIds);
        return BusinessDataServiceHelper.load(pageBill, selectFields, new QFilter[]{idsFilter});
    }

    /**
     * 查询项目单据状态
     *
     * @param bill      单据标识
     * @param billfield 单据状态字段
     * @param ids       项目单据ids
     * @return 项目id和状态映射
     */
    public static Map<Long, Long> getProjectState(String bill, String billfield, Set<Long> ids) {
        // The state field is read with getLong. billfield must therefore name a field whose value
        // is a Long, such as a referenced record's id.
        String selectFields = StateUtils.getSelects(new String[]{"id",billfield});
        QFilter idsFilter = new QFilter("id", "in", ids);
        Map<Long, Long> projectstates = new HashMap<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet("StateHelper_getProjectSate", bill, selectFields,
                new QFilter[]{idsFilter}, null)) {
            for (Row row : ds) {
                // If the query returns more than one row for an id, the later row overwrites the
                // state read earlier.
                projectstates.put(row.getLong("id"),row.getLong(billfield));
            }
        }
        return projectstates;
    }

}
