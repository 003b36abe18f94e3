/*
 * Writes a lock amount back onto a payable bill's detail entries. The public method picks the
 * detail-entry lock writer for ap_finapbill, and the shared static method runs direct write-back
 * when the parameter is forward and inverse write-back otherwise.
 */
package kd.fi.arapcommon.writeback.entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 老版本财务应付单明细分录反写：下推占用时按行锁定金额，释放时反向，只改内存中的单据
 */
public class ApMaterialEntryWBService {

    public void execute(DynamicObject finApBill, EntryWBParam param) {
        execute(WriteBackerFactory.getDetailEntryLockWriteBacker("ap_finapbill"), finApBill, param);
    }

    /**
     * Package-private so PrePlanWBService reuses the same direction switch.
     */
    static void execute(IFinEntryWriteBacker writeBacker, DynamicObject bill, EntryWBParam param) {
        if (param.isForward()) {
            writeBacker.directWriteBack(bill, param.getWbAmt());
        } else {
            writeBacker.inverseWriteBack(bill, param.getWbAmt());
        }
    }
}
