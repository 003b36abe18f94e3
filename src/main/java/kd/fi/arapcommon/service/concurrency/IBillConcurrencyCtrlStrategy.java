/*
 * Contract for per-bill mutual exclusion: addCtrl acquires locks for the parameter's bill ids and
 * releaseCtrl frees them.
 */
package kd.fi.arapcommon.service.concurrency;

/**
 * 同单据互斥锁控制服务
 */
public interface IBillConcurrencyCtrlStrategy {

    /**
     * Retry cap and pause in milliseconds used by the waiting strategies: up to 60 attempts, about
     * one second apart.
     */
    int MUTEX_TRY_AGAIN = 60;
    int THREAD_WAIT_TIME = 1000;

    /**
     * 添加控制锁
     */
    void addCtrl();

    /**
     * 释放控制锁
     */
    void releaseCtrl();

    /**
     *
     * @return 控制参数
     */
    default BillConcuControlParam getCtrlParam(){
        return null;
    }
}
