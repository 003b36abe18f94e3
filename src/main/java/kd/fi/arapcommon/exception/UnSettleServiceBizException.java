/*
 * Reports a failed call to the unsettle interface as a business exception with an empty error code
 * and the caller's message inside a localized prefix.
 */
package kd.fi.arapcommon.exception;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class UnSettleServiceBizException extends KDBizException {

	public UnSettleServiceBizException(String errorMsg) {
		super(new ErrorCode("",
				String.format(ResManager.loadKDString("调用反结算接口失败：%1$s", "UnSettleServiceBizException_0", "fi-arapcommon"), errorMsg)));
	}

}
