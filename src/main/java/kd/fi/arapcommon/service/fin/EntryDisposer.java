/*
 * A template for applying or reversing an amount on a bill. Subclasses supply the write-backer,
 * and each dispose call fetches it again.
 */
package kd.fi.arapcommon.service.fin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 单据分录金额处理(老版本结算单据)：保存时占用(锁定)金额，删除时释放，只改内存中的单据
 */
public abstract class EntryDisposer {

    /** 处理金额所用的分录反写器 */
    protected abstract IFinEntryWriteBacker getWriteBacker();

    public void saveDispose(DynamicObject bill, BigDecimal amount) {
        // Direct write-back applies the amount; deleteDispose uses the inverse write-back.
        getWriteBacker().directWriteBack(bill, amount);
    }

    public void deleteDispose(DynamicObject bill, BigDecimal amount) {
        getWriteBacker().inverseWriteBack(bill, amount);
    }
}
