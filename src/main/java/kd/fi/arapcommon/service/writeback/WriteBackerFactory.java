package kd.fi.arapcommon.service.writeback;

import kd.fi.arapcommon.service.writeback.decorate.EntryAmtWriteBacker;
import kd.fi.arapcommon.service.writeback.decorate.IFinEntryWriteBacker;

/**
 * 财务应收/应付单分录反写器工厂：按单据实体返回明细分录、计划分录的锁定或结算反写器
 */
public class WriteBackerFactory {

    // ---- 锁定反写器：明细分录(应付unlockamt/lockedamt，应收e_unlockamt/e_lockedamt)、计划分录(unplanlockamt/planlockedamt)

    /** 明细分录锁定：按行顺序锁定/释放 */
    public static IFinEntryWriteBacker getDetailEntryLockWriteBacker(String entity) {
        return detailLock(entity, null);
    }

    /** 计划分录锁定：按行顺序锁定/释放 */
    public static IFinEntryWriteBacker getPlanEntryLockWriteBacker(String entity) {
        return new EntryAmtWriteBacker("planentity", "unplanlockamt", "planlockedamt", null);
    }

    /** 保费(质保金)锁定：按明细价税合计的比例锁定/释放到各明细行 */
    public static IFinEntryWriteBacker getPremiumLockWriteBacker(String entity) {
        return detailLock(entity, entity.startsWith("ar_") ? "e_recamount" : "e_pricetaxtotal");
    }

    private static IFinEntryWriteBacker detailLock(String entity, String weightKey) {
        return entity.startsWith("ar_") ? new EntryAmtWriteBacker("entry", "e_unlockamt", "e_lockedamt", weightKey)
                : new EntryAmtWriteBacker("detailentry", "unlockamt", "lockedamt", weightKey);
    }
}
