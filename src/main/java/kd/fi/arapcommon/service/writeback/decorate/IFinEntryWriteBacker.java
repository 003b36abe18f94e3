package kd.fi.arapcommon.service.writeback.decorate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务应收/应付单分录金额反写：把表头金额分摊到明细分录或计划分录(只改内存中的单据，不保存)
 */
public interface IFinEntryWriteBacker {

    /**
     * 正向反写(锁定、结算)
     */
    void directWriteBack(DynamicObject bill, BigDecimal amount);

    /**
     * 反向反写(释放、反结算)，金额按正数传入
     */
    void inverseWriteBack(DynamicObject bill, BigDecimal amount);
}
