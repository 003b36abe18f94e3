/*
 * Applies the same direction switch as ApMaterialEntryWBService, but through the plan-entry lock
 * writer obtained for ap_finapbill.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;

/**
 * 老版本财务应付单付款计划分录反写：下推占用时按行锁定金额，释放时反向，只改内存中的单据
 */
public class PrePlanWBService {

    public void execute(DynamicObject finApBill, EntryWBParam param) {
        ApMaterialEntryWBService.execute(WriteBackerFactory.getPlanEntryLockWriteBacker("ap_finapbill"), finApBill, param);
    }
}
