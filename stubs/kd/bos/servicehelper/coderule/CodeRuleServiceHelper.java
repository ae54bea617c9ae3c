// Stand-in for the Kingdee platform class of this name, written from this project's calls:
// numbers are the entity name and a running number.
package kd.bos.servicehelper.coderule;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final AtomicLong NUMBERS = new AtomicLong();

    /** Every entity has a rule here. */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return getNumber(codeRule.getEntityNumber(), dataEntity, null);
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId) {
        return entityNumber + "-" + NUMBERS.incrementAndGet();
    }
}
