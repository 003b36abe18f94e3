/*
 * Keeps the settle locks taken on the current thread in a thread-local list, so a single release
 * call frees all of them.
 */
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.concurrency.IBillConcurrencyCtrlStrategy;

/**
 * 结算互斥：按实体对单据加结算互斥锁，当前线程加的锁由settleReleaseMutexCtrl一并释放
 */
public class CommonSettleServiceHelper {

    /**
     * Per-thread list; each thread sees only its own held strategies.
     */
    private static final ThreadLocal<List<IBillConcurrencyCtrlStrategy>> HELD = ThreadLocal.withInitial(ArrayList::new);

    /**
     * 加锁失败时释放当前线程已加的结算锁(调用方只在全部加锁成功后才负责释放)
     *
     * @param needWait 单据被占用时是否等待释放(否则直接报错)
     */
    public static void settleAddMutexCtrl(Set<Long> billIds, String entityName, boolean needWait) {
        try {
            // A strategy is recorded only after addCtrl returns, so a lock that failed is never
            // released later.
            HELD.get().add(ConcurrencyCtrlUtil.addCtrl(entityName, ConcuCtrlBizEnum.SETTLE.getValue(), billIds, needWait));
        } catch (RuntimeException e) {
            // Frees locks taken earlier on this thread, then rethrows the original exception.
            settleReleaseMutexCtrl();
            throw e;
        }
    }

    public static void settleReleaseMutexCtrl() {
        List<IBillConcurrencyCtrlStrategy> held = HELD.get();
        for (IBillConcurrencyCtrlStrategy strategy : held) {
            strategy.releaseCtrl();
        }
        // Clearing empties the list so a pooled thread does not release the same strategies again.
        held.clear();
    }
}
