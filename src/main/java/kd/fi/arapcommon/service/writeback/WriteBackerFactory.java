/*
 * Each method loads the bill model for the entity and wires an EntryAmtWriteBacker with the entry
 * key, the open and done amount fields, and an optional weight field.
 */
package kd.fi.arapcommon.service.writeback;

import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;
import kd.fi.arapcommon.service.writeback.decorate.EntryAmtWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 财务应收/应付单分录反写器工厂：按单据实体返回明细分录、计划分录的锁定或结算反写器
 */
public class WriteBackerFactory {

    // 结算、锁定反写器：按单据元模型的字段名、按行顺序分摊

    public static IFinEntryWriteBacker getDetailEntrySettleWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        // A null weight field selects the row-order path of EntryAmtWriteBacker.
        return new EntryAmtWriteBacker(model.ENTRY, model.E_UNSETTLEAMT, model.E_SETTLEDAMT, null);
    }

    public static IFinEntryWriteBacker getPlanEntrySettleWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new EntryAmtWriteBacker(model.P_ENTRY, model.P_UNPLANSETTLEAMT, model.P_PLANSETTLEDAMT, null);
    }

    public static IFinEntryWriteBacker getDetailEntryLockWriteBacker(String entity) {
        return detailLock(entity, null);
    }

    public static IFinEntryWriteBacker getPlanEntryLockWriteBacker(String entity) {
        BillModel model = BillModelFactory.getModel(entity);
        return new EntryAmtWriteBacker(model.P_ENTRY, model.P_UNPLANLOCKAMT, model.P_PLANLOCKEDAMT, null);
    }

    /** 保费(质保金)锁定：按明细价税合计的比例锁定/释放到各明细行 */
    public static IFinEntryWriteBacker getPremiumLockWriteBacker(String entity) {
        // Entities starting with ar_ are weighted by e_recamount and all others by
        // e_pricetaxtotal; the plain detail lock passes null instead.
        return detailLock(entity, entity.startsWith("ar_") ? "e_recamount" : "e_pricetaxtotal");
    }

    /**
     * Shared by the detail and premium lock methods, which differ only in the weight field.
     */
    private static IFinEntryWriteBacker detailLock(String entity, String weightKey) {
        BillModel model = BillModelFactory.getModel(entity);
        return new EntryAmtWriteBacker(model.ENTRY, model.E_UNLOCKAMT, model.E_LOCKEDAMT, weightKey);
    }
}
