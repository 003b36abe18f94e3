/*
 * Handles receivable plan-entry lock amounts with the factory's plan-entry lock write-backer for
 * ar_finarbill.
 */
package kd.fi.arapcommon.service.fin;

import kd.fi.arapcommon.service.writeback.WriteBackerFactory;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 财务应收单收款计划分录的锁定金额处理
 */
public class ArPlanEntryDisposer extends EntryDisposer {

    @Override
    protected IFinEntryWriteBacker getWriteBacker() {
        return WriteBackerFactory.getPlanEntryLockWriteBacker("ar_finarbill");
    }
}
