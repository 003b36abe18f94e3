// Stand-in for the platform's operation result: success, its message, the ids that passed and the
// messages of the bills that failed.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records a failed bill; the result is then a failure. */
    public void addErrorInfo(Object pkValue, String errorMessage) {
        success = false;
        errors.add(new IOperateInfo() {
            @Override
            public String getMessage() {
                return errorMessage;
            }

            @Override
            public Object getPkValue() {
                return pkValue;
            }
        });
    }
}
