package kd.bd.mpdm.business.state;

import java.util.Map;
import java.util.Set;

/**
 * 状态管理微服务（bd.mpdm.StateService）
 *
 */
public interface StateService {

    /**
     * 单据操作引起的状态变更：按单据的状态方案及规则校验单据，并为通过的单据调用规则的自动业务
     *
     * @param operationKey 操作标识，对应状态规则的目标状态编码
     * @param bill         单据标识
     * @param ids          单据id
     * @return stateScheme：符合的状态方案；errorList：错误信息（error_msg、error_ids）
     */
    Map<String, Object> StateChange(String operationKey, String bill, Set<Long> ids);

    /**
     * 获取单据当前状态下的单据控制规则
     *
     * @param bill 单据标识
     * @param ids  单据id
     * @return data：单据id -> 控制规则列表；errorList：错误信息
     */
    Map<String, Object> getStateControlRules(String bill, Set<Long> ids);
}
