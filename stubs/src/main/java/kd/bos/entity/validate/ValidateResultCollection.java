/* Stand-in for the host platform (stubs/): the validations of an operation that found errors. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        validateErrors.forEach(v -> all.addAll(v.getAllErrorInfo()));
        return all;
    }

    /** The first error's message, or "" when there is none. */
    public String getMessage() {
        for (ValidateResult v : validateErrors) {
            if (v.getMessage() != null && !v.getMessage().isEmpty()) {
                return v.getMessage();
            }
            if (!v.getAllErrorInfo().isEmpty()) {
                return v.getAllErrorInfo().get(0).getMessage();
            }
        }
        return "";
    }
}
