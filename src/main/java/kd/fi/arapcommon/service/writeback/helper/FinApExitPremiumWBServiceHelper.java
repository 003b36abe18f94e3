/*
 * Locks or releases a premium amount on a payable bill's detail and plan rows; occupy runs forward
 * and release runs backward through one private writeBack. Old-version bills go to two entry
 * write-back services with a PUSH parameter. New-version bills choose write-backers by the payable
 * settle parameter of the bill's organisation. In the mode other than value 1, the plan rows are
 * adjusted here in row order until the amount is used up.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.enums.EntryWBTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;
import kd.fi.arapcommon.writeback.entry.ApMaterialEntryWBService;
import kd.fi.arapcommon.writeback.entry.EntryWBParam;
import kd.fi.arapcommon.writeback.entry.PrePlanWBService;

public class FinApExitPremiumWBServiceHelper {
	
	/**
	 * 应付单-存在保费金额，正向回写（占用）
	 * @param finApBill
	 * @param premiumAmt
	 */
	public static void occupy(DynamicObject finApBill,BigDecimal premiumAmt) {
		writeBack(finApBill, premiumAmt, true);
	}
	
	/**
	 * 应付单-存在保费金额，反向回写（释放）
	 * @param finApBill
	 * @param premiumAmt
	 */
	public static void release(DynamicObject finApBill,BigDecimal premiumAmt) {
		writeBack(finApBill, premiumAmt, false);
	}

	/**
	 * 保费金额回写应付单分录锁定金额
	 * @param finApBill
	 * @param disposeAmount
	 * @param isDirect
	 */
	private static void writeBack(DynamicObject finApBill, BigDecimal disposeAmount, boolean isDirect) {
		if(SettleVersionServiceHelper.isOldVersion(finApBill)) {
		    // 老数据
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
            // One parameter object carries the direction and amount to both services, and detail
            // rows are written before plan rows.
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            // 明细分录回写
            materialWBService.execute(finApBill, param);
            // 计划分录回写
            planWBService.execute(finApBill, param);
		}else {
			//获取结算参数
			int settleParam = ArApHelper.getApSettleParam(finApBill.getLong("org.id"));
			// Any settle value other than 1 takes this branch, and the detail write-backer gets
			// the full amount.
			if(1 != settleParam) {
				// 非明细独享：回写明细分录锁定金额
				IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill");
				if(isDirect) {
					detailEntryLockWriteBacker.directWriteBack(finApBill, disposeAmount);
				}else {
					detailEntryLockWriteBacker.inverseWriteBack(finApBill, disposeAmount);
				}

				//按计划行顺序锁定/释放金额
				DynamicObjectCollection sourcePlanEntries = finApBill.getDynamicObjectCollection("planentity");
				// Allocates in row order: only rows whose planpricetax has the same sign as the
				// remaining amount take part, and each takes at most its planpricetax. With 150
				// and rows of 100 and 80, the first takes 100, the second takes 50, and the loop
				// stops. The amount is never negated for a release; the branch below reverses the
				// field updates instead.
				BigDecimal remainAmt = disposeAmount;
				for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
					BigDecimal priceTaxTotal = sourcePlanEntry.getBigDecimal("planpricetax");
					if (priceTaxTotal.signum() == remainAmt.signum()) {
                        BigDecimal curDisposeAmt = remainAmt.abs().compareTo(priceTaxTotal.abs()) > 0 ? priceTaxTotal : remainAmt;
                        if(isDirect) {
                        	sourcePlanEntry.set("unplanlockamt", sourcePlanEntry.getBigDecimal("unplanlockamt").subtract(curDisposeAmt));
                        	sourcePlanEntry.set("planlockedamt", sourcePlanEntry.getBigDecimal("planlockedamt").add(curDisposeAmt));
                        }else {
                        	sourcePlanEntry.set("unplanlockamt", sourcePlanEntry.getBigDecimal("unplanlockamt").add(curDisposeAmt));
                        	sourcePlanEntry.set("planlockedamt", sourcePlanEntry.getBigDecimal("planlockedamt").subtract(curDisposeAmt));
                        }
						remainAmt = remainAmt.subtract(curDisposeAmt);
						//剩余金额为0不再执行
						if(remainAmt.compareTo(BigDecimal.ZERO)==0) {
							// Returning here ends the whole method; if the rows run out first, the
							// remainder stays unallocated and no error is raised.
							return;
						}
					}
				}
			}else {
				// 明细独享：保费锁定回写
				IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getPremiumLockWriteBacker("ap_finapbill");
				// Settle value 1: the premium lock write-backer and then the plan lock
				// write-backer each receive the full amount.
				if (isDirect) {
				    detailEntryLockWriteBacker.directWriteBack(finApBill, disposeAmount);
				} else {
				    detailEntryLockWriteBacker.inverseWriteBack(finApBill, disposeAmount);
				}
				// 计划锁定回写插件
				IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
				if(isDirect) {
					planEntryLockWriteBacker.directWriteBack(finApBill,disposeAmount);
				}else {
					planEntryLockWriteBacker.inverseWriteBack(finApBill,disposeAmount);
				}
			}
		}
	}
}
