/*
 * Turns a failed operation result into a business exception; a successful result returns with no
 * effect.
 */
package kd.fi.arapcommon.helper;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * 操作结果检查
 */
public class OperationHelper {

    /** 操作失败时抛出业务异常：各单据的错误信息逐行列出，没有时取结果的提示信息 */
    public static void assertResult(OperationResult result) {
        if (result.isSuccess()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        // One line per error or validation entry; trim removes the final newline.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(info.getMessage()).append('\n');
        }
        throw new KDBizException(message.length() == 0 ? result.getMessage() : message.toString().trim());
    }
}
