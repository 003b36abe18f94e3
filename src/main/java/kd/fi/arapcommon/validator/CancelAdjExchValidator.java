/*
 * Decides whether the selected exchange adjustment records may have their settlement cancelled,
 * checking each record's org and period through AdjExchService and attaching any errors to that
 * record. Records of init bill types also get a second check against the init period. The whole
 * operation is rejected when a batch of more than one record has every record failing.
 */
package kd.fi.arapcommon.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

public class CancelAdjExchValidator extends AbstractValidator {

	/**
	 * isAr is replaced in validate when isAdjExch is true; the one-argument constructor leaves it
	 * false, which selects "ap" unless that replacement applies.
	 */
	private boolean isAr;
	private boolean isAdjExch;

	private String getInitPeriod() {
		return ResManager.loadKDString("期初","CancelAdjExchValidator_0",
				"fi-arapcommon");
	}

	public CancelAdjExchValidator(boolean isAr, boolean isAdjExch) {
		this.isAr = isAr;
		this.isAdjExch = isAdjExch;
	}

	public CancelAdjExchValidator(boolean isAdjExch) {
		this.isAdjExch = isAdjExch;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.dataEntities;
		if (isAdjExch){
			// Only the first record's business system is read, so at least one record is required
			// and the whole batch is treated as AR or AP.
			isAr = "AR".equals(dataEntities[0].getDataEntity().getString("bizsystem"));
		}
		AdjExchService adjExchService = new AdjExchService(isAr ? "ar" : "ap");

		DynamicObject[] dynamicObjects = new DynamicObject[dataEntities.length];
		String billName = dataEntities[0].getDataEntity().getDataEntityType().getName();
		for (int i = 0; i < dataEntities.length; i++) {
			dynamicObjects[i] = dataEntities[i].getDataEntity();
		}
		List<Long> orgIds = adjExchService.getOrgIds(dynamicObjects);
		Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);
		// 遍历 选中单据 查看组织期间状态是否允许被调 汇
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject adjExchRecord = dataEntity.getDataEntity();
			DynamicObject org = adjExchRecord.getDynamicObject("org");
			DynamicObject period = adjExchRecord.getDynamicObject(isAdjExch ? "period" : "curperiod");
			//针对需要调汇的提供判断,业务系统 参与的去判断期间, 其他方式不对期间进行判断
			if (!isAdjExch || orgAndParamMap.get(org.getPkValue()) == null || orgAndParamMap.get(org.getPkValue())){
				boolean isNotFailure = true;
				List<String> errorMessageList = adjExchService.cancelAdjValidate(org, period);
				isNotFailure = errorMessageList.isEmpty();
				StringBuilder errorMessage = new StringBuilder();
				if (!isNotFailure) {
					errorMessage = getErrorMessage(errorMessageList, org, period,dataEntity);
				}
				// Bill types ending in "_init" get an extra check with a null period and the init
				// flag, and the message then shows the localized init label as the period.
				if (EmptyUtils.isNotEmpty(billName) && billName.endsWith("_init")){
					period = null;
					List<String> errorMessageListForInit = adjExchService.cancelAdjValidate(org, period,true);
					// The newline separates the two message blocks only when both checks failed.
					if (!isNotFailure && !errorMessageListForInit.isEmpty()){
						errorMessage.append('\n');
					}
					if (isNotFailure){
						isNotFailure = errorMessageListForInit.isEmpty();
					}
					if (!isNotFailure){
						errorMessage.append(getErrorMessage(errorMessageListForInit, org, period,dataEntity));
					}
				}
				if (!isNotFailure){
					addErrorMessage(dataEntity, errorMessage.toString());
				}
			}
		}

		// A single failing record only gets its own message; the exception is raised only when
		// there are several records and the count of failed entities equals the record count.
		if (dataEntities.length > 1 && getFalseDataEntities().size() == dataEntities.length) {
			throw new KDBizException(ResManager.loadKDString("请在保证结算组织调汇期间未结账并且无已生成凭证的调汇单的前提下，对已调汇的记录依次反结算。","CancelAdjOp_1", "fi-arapcommon"));
		}
	}

	/**
	 * @param errorMessageList  错误信息
	 * @param org 组织
	 * @param period 期间
	 */
	public StringBuilder getErrorMessage(List<String> errorMessageList, DynamicObject org, DynamicObject period,ExtendedDataEntity dataEntity) {
		// An empty list gives an empty builder; otherwise the result is an org and period header
		// followed by the messages joined with no separator.
		StringBuilder errorInfo = new StringBuilder();
		if (EmptyUtils.isNotEmpty(errorMessageList)) {
			String periodName = getInitPeriod();
			if (period != null){
				periodName = period.getString("name");
			}
			errorInfo.append(String.format(ResManager.loadKDString("组织：%1$s，期间：%2$s。","CancelAdjOp_0", "fi-arapcommon"),org.getString("name"),periodName));
			for (String errorMessage : errorMessageList) {
				errorInfo.append(errorMessage);
			}
		}
		return errorInfo;
	}

}
