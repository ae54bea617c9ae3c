// Stand-in for the Kingdee platform class of this name, written from this project's calls.
// The validators' results of an operation (the operation stand-in runs no validators).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
