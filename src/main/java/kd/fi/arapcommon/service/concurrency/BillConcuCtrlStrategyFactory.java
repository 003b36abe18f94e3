/*
 * Picks the bill lock strategy from the standard config on each call.
 */
package kd.fi.arapcommon.service.concurrency;

import kd.fi.arapcommon.util.StdConfig;

/**
 * 互斥锁控制策略工厂：配置项 arap.concurrency.nodb 为 true 时用应用缓存加分布式锁，否则用数据互斥锁
 */
public class BillConcuCtrlStrategyFactory {

    public static final String NODB_CONFIG = "arap.concurrency.nodb";

    public static IBillConcurrencyCtrlStrategy getCtrlStrategy(BillConcuControlParam param) {
        // parseBoolean returns false for a null or any non-"true" value, so a missing setting uses
        // LightLockCtrlStrategy.
        if (Boolean.parseBoolean(StdConfig.get(NODB_CONFIG))) {
            return new LightLockCtrlNoDBStrategy(param);
        }
        return new LightLockCtrlStrategy(param);
    }
}
