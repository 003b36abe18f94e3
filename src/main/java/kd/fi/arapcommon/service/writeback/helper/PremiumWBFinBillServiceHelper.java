/*
 * Writes a premium bill's amount back to its source payable bill, locking it on save and unlocking
 * it on delete through one private writeBack. The amount is the premium bill's pricetaxtotal.
 * Old-version payable bills pass it to detail and plan entry services with a PUSH parameter;
 * new-version bills choose write-backers by the payable settle parameter of the bill's
 * organisation. In the mode other than value 1, plan rows are matched to the premium bill's own
 * plan rows by source entry id rather than allocated in row order.
 */
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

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

/**
 * 保费单保存删除回写应付单帮助类
 */
public class PremiumWBFinBillServiceHelper {


    /**
     * 保费单保存，正向回写应付单
     *
     * @param sourceFinBill 源应付单
     * @param premiumBill   保费单
     */
    public static void saveWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {

        writeBack(sourceFinBill, premiumBill, true);
    }


    /**
     * 保费单删除，反向回写应付单
     *
     * @param sourceFinBill 源应付单
     * @param premiumBill   保费单
     */
    public static void deleteWriteBack(DynamicObject sourceFinBill, DynamicObject premiumBill) {
        writeBack(sourceFinBill, premiumBill, false);
    }

    private static void writeBack(DynamicObject sourceFinBill, DynamicObject premiumBill, boolean isDirect) {
        // pricetaxtotal is the figure passed to the write-backers and services, while plan rows in
        // the non-1 mode use the premium bill's per-row planpricetax instead.
        BigDecimal disposeAmount = premiumBill.getBigDecimal("pricetaxtotal");
        if (SettleVersionServiceHelper.isOldVersion(sourceFinBill)) {
            //老数据执行回写
            PrePlanWBService planWBService = BeanFactory.getBean(PrePlanWBService.class);
            ApMaterialEntryWBService materialWBService = BeanFactory.getBean(ApMaterialEntryWBService.class);
            // The same parameter serves both the detail and plan services, and detail rows are
            // written first.
            EntryWBParam param = new EntryWBParam();
            param.setWbType(EntryWBTypeEnum.PUSH.getValue());
            param.setForward(isDirect);
            param.setWbAmt(disposeAmount);
            // 明细分录回写
            materialWBService.execute(sourceFinBill, param);
            // 计划分录回写
            planWBService.execute(sourceFinBill, param);
        } else {
            // 结算参数
            int settleParam = ArApHelper.getApSettleParam(sourceFinBill.getLong("org.id"));
            //明细独享
            if (1 == settleParam) {
                // Settle value 1: the premium lock write-back runs for detail rows, then the plan
                // lock write-back, both with the full amount.
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getPremiumLockWriteBacker("ap_finapbill");
                if (isDirect) {
                    detailEntryLockWriteBacker.directWriteBack(sourceFinBill, disposeAmount);
                } else {
                    detailEntryLockWriteBacker.inverseWriteBack(sourceFinBill, disposeAmount);
                }
                // 计划锁定回写插件
                IFinEntryWriteBacker planEntryLockWriteBacker = WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill");
                if (isDirect) {
                    planEntryLockWriteBacker.directWriteBack(sourceFinBill, disposeAmount);
                } else {
                    planEntryLockWriteBacker.inverseWriteBack(sourceFinBill, disposeAmount);
                }
            } else { // 非明细独享：按保费单计划行回写
                // Other settle values: the detail write-backer takes the full amount, and the plan
                // rows are then updated here.
                IFinEntryWriteBacker detailEntryLockWriteBacker = WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill");
                if (isDirect) {
                    detailEntryLockWriteBacker.directWriteBack(sourceFinBill, disposeAmount);
                } else {
                    detailEntryLockWriteBacker.inverseWriteBack(sourceFinBill, disposeAmount);
                }

                DynamicObjectCollection prePlanEntries = premiumBill.getDynamicObjectCollection("planentity");
                // Sums planpricetax per source plan entry id, so two premium rows of 20 and 30
                // that point at one source row lock 50 there.
                Map<Long, BigDecimal> disposeAmtMap = new HashMap<>(prePlanEntries.size());
                for (DynamicObject prePlanEntry : prePlanEntries) {
                    long sourceBillEntryId = prePlanEntry.getLong("p_sourcebillentryid");
                    BigDecimal disposeAmt = prePlanEntry.getBigDecimal("planpricetax");
                    disposeAmtMap.merge(sourceBillEntryId, disposeAmt, (a, b) -> b.add(a));
                }

                DynamicObjectCollection sourcePlanEntries = sourceFinBill.getDynamicObjectCollection("planentity");
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    long entryId = sourcePlanEntry.getLong("id");
                    BigDecimal disposeAmt = disposeAmtMap.get(entryId);
                    // Source rows with no matching premium row, or whose total is zero, are
                    // skipped.
                    if (disposeAmt == null || disposeAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // Deleting negates the amount so the same two updates move it back: locking 50
                    // from an unlocked 200 gives 150 and 50 locked, and the delete restores 200
                    // and 0 locked.
                    if (!isDirect) {
                        disposeAmt = disposeAmt.negate();
                    }
                    sourcePlanEntry.set("unplanlockamt", sourcePlanEntry.getBigDecimal("unplanlockamt").subtract(disposeAmt));
                    sourcePlanEntry.set("planlockedamt", sourcePlanEntry.getBigDecimal("planlockedamt").add(disposeAmt));
                }
            }
        }
    }
}
