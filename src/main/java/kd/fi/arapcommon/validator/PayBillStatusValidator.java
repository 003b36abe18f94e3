/*
 * Blocks unaudit of a bill once downstream payment bills or payment application change bills exist
 * in a status that is not allowed. validate first gathers all bill ids and asks BOTPHelper, in one
 * batch each, for the directly linked cas_paybill and ap_payapplychange ids. It queries their
 * statuses once, then matches each bill's targets against those results. hasAutoPushPayBill lets
 * status A payment bills through for CASH-mode payable finance bills whose org parameter is on,
 * caching that parameter per org across the loop.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * (付款单,付款申请单)反审核检查校验器
 * 
 */
public class PayBillStatusValidator extends AbstractValidator {

	@Override
	public void validate() {
		List<Long> billIds = new ArrayList<>(this.dataEntities.length);
		Map<Long,Boolean> autoPushParams = new HashMap<>(this.dataEntities.length);//自动下推付款控制参数
		for (ExtendedDataEntity selectedInfo : this.dataEntities) {
			DynamicObject bill = selectedInfo.getDataEntity();
			long billId = bill.getLong("id");
			billIds.add(billId);
		}
		// The map is keyed by source bill id; flattening its values gives one id set, so each
		// target type is queried once for all bills.
		Map<Long, Set<Long>> targetBillIdMap = BOTPHelper.findDirtTargetBillIds(this.entityKey , billIds.toArray(new Long[0]), "cas_paybill", "cas_paybill");
		Set<Long> payBillIds = targetBillIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		QFilter idFilter = new QFilter("id", "in",payBillIds);
		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[]{idFilter});


		Map<Long,Set<Long>> changeBillIdMap =BOTPHelper.findDirtTargetBillIds(this.entityKey , billIds.toArray(new Long[0]), "ap_payapplychange", "ap_payapplychange");
		Set<Long> changeBillIds = changeBillIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

		DynamicObjectCollection changeBills = QueryServiceHelper.query("ap_payapplychange", "id,billstatus", new QFilter[]{new QFilter("id","in",changeBillIds)});

		//需要找出（单据id，目标付款单ID）之间的映射关系，再单据分录上找到对应的目标付款单，填上错误信息
		for (ExtendedDataEntity dataEntity : this.dataEntities ) {
			DynamicObject bill = dataEntity.getDataEntity();
			//先找正向的单据判断状态
			long billId = bill.getLong("id");
			// A bill with no linked payment bills is skipped entirely, including the change-bill
			// check below.
			Set<Long> targetBillIds = targetBillIdMap.get(billId);
			if(targetBillIds == null){
				continue;
			}

			for(DynamicObject payBill : payBills){
				if(!targetBillIds.contains(payBill.getLong("id"))){
					continue;
				}
				//付款单为暂存，或设置了自动下推付款参数且付款单为自动下推生成的暂存单据时，允许反审核
				String billStatus = payBill.getString("billstatus");
				// The auto-push test runs only for payment bills not in status G, so the parameter
				// lookup is skipped whenever the status alone allows unaudit.
				if("G".equals(billStatus)
						|| (hasAutoPushPayBill(bill, autoPushParams) && "A".equals(billStatus)) ){
					continue;
				}
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已生成下游单据，不能进行反审核操作！","PayBillStatusValidator_0","fi-arapcommon"));
				// One error per bill is enough, so the scan stops at the first blocking payment
				// bill.
				break;
			}

			Set<Long> tarChangeBillIds = changeBillIdMap.get(billId);
			if(tarChangeBillIds == null){
				continue;
			}
			for(DynamicObject changeBill : changeBills){
				Long changeId = changeBill.getLong("id");
				if(!tarChangeBillIds.contains(changeId)){
					continue;
				}
				//变更单为已审核状态时允许反审核
				String billStatus = changeBill.getString("billstatus");
				// Only status C is allowed for change bills; any other status adds the same error
				// once and ends the scan.
				if( "C".equals(billStatus)){
					continue;
				}
				this.addErrorMessage(dataEntity, ResManager.loadKDString("已生成下游单据，不能进行反审核操作！","PayBillStatusValidator_0","fi-arapcommon"));
				break;
			}

		}
	}

	/**
	 * 财务应付单是否设置了自动下推付款
	 * @param bill 单据
	 * @param autoPushParams 按组织缓存的自动下推付款参数
	 * @return 是否自动下推付款
	 */
	private boolean hasAutoPushPayBill(DynamicObject bill,Map<Long,Boolean> autoPushParams) {
		// Only ap_finapbill can qualify; any other entity key returns false.
		if("ap_finapbill".equals(this.entityKey)){
			if(!"CASH".equals(bill.getString("purmode"))){
				return false;//仅现购模式才自动下推
			}
			long orgId = bill.getLong("org.id");
			Boolean isAutoPush = autoPushParams.get(orgId);
			if(isAutoPush==null){//这里的缓存是为了减少参数查询
				isAutoPush = SystemParameterHelper.getAPBooleanParam(orgId,
						"ap_017");
				// The map belongs to validate and is shared across its bills, so each org's ap_017
				// parameter is read at most once per validate call.
				autoPushParams.put(orgId,isAutoPush);
			}
			return isAutoPush;
		}
		return false;
	}

}
