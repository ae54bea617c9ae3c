// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// The errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private String validatorKey;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public String getValidatorKey() {
        return validatorKey;
    }
}
