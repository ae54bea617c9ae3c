package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 单据数据工具类
 */
public class JsonUtils {

    /**
     * 按编码规则取单据编号
     *
     * @param bill       单据
     * @param orgId      组织ID
     * @param entityName 单据标识
     * @return 单据编号，单据没有编码规则时为空串
     */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityName) {
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(entityName, bill, orgId);
        if (codeRule == null) {
            return "";
        }
        return CodeRuleServiceHelper.getNumber(codeRule, bill);
    }
}
