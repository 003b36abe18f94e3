package kd.fi.arapcommon.service.writeback;

import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.decorate.FinEntryAmtWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 财务应收/应付单分录反写器工厂：按单据实体返回明细分录、计划分录的锁定或结算反写器
 */
public class WriteBackerFactory {

    // 结算、锁定反写器(结算回写用)：按单据元模型的字段名分摊
    public static IFinEntryWriteBacker getDetailEntrySettleWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new FinEntryAmtWriteBacker(model.ENTRY, model.E_UNSETTLEAMT, model.E_SETTLEDAMT);
    }

    public static IFinEntryWriteBacker getPlanEntrySettleWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new FinEntryAmtWriteBacker(model.P_ENTRY, model.P_UNPLANSETTLEAMT, model.P_PLANSETTLEDAMT);
    }

    public static IFinEntryWriteBacker getDetailEntryLockWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new FinEntryAmtWriteBacker(model.ENTRY, model.E_UNLOCKAMT, model.E_LOCKEDAMT);
    }

    public static IFinEntryWriteBacker getPlanEntryLockWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new FinEntryAmtWriteBacker(model.P_ENTRY, model.P_UNPLANLOCKAMT, model.P_PLANLOCKEDAMT);
    }
}
