// Stand-in for the Kingdee platform class of this name, written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The validators' results (the operation stand-in runs none). */
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** The errors that are not validators' findings. */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> list = new ArrayList<>();
        for (IOperateInfo info : errors) {
            if (info instanceof OperateErrorInfo) {
                list.add((OperateErrorInfo) info);
            }
        }
        return list;
    }

    /** No operation here asks the user to confirm anything. */
    public InteractionContext getInteractionContext() {
        return null;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
