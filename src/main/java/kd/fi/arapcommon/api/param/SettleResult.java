/*
 * Collects the ids of settle or verify records a service created, in insertion order and without
 * duplicates.
 */
package kd.fi.arapcommon.api.param;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 结算（核销）结果
 */
public class SettleResult {

    /** 生成的结算（核销）记录id；服务把新记录的id加入其中 */
    private final Set<Long> settleRecordPKs = new LinkedHashSet<>();

    public Set<Long> getSettleRecordPKs() {
        return settleRecordPKs;
    }
}
