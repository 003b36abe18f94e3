// Stand-in for the platform's operation result: success, its message and the ids that passed. The
// stand-in's operations fail as a whole, with the message, so there are no messages per bill.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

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

    /** The messages per failed bill: none here. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(0);
    }
}
