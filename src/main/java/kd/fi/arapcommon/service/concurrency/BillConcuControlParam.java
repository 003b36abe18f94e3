/*
 * An immutable set of inputs for a bill mutex strategy. The two-argument-set constructor defaults
 * needWait to false.
 */
package kd.fi.arapcommon.service.concurrency;

import java.util.Set;

/**
 * 单据互斥锁控制参数：实体编码、业务标识、单据id集合，以及冲突时是否等待锁释放(默认不等待，冲突即报错)
 */
public class BillConcuControlParam {

    private final String billEntity;
    private final String biz;
    private final Set<Long> billIds;
    private final boolean needWait;

    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds) {
        this(billEntity, biz, billIds, false);
    }

    public BillConcuControlParam(String billEntity, String biz, Set<Long> billIds, boolean needWait) {
        this.billEntity = billEntity;
        this.biz = biz;
        // The set is stored as passed, so later changes by the caller show through getBillIds.
        this.billIds = billIds;
        this.needWait = needWait;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public String getBiz() {
        return biz;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public boolean isNeedWait() {
        return needWait;
    }

    @Override
    public String toString() {
        // Lists all four fields, which is handy in lock logs.
        return "BillConcuControlParam{billEntity=" + billEntity + ", biz=" + biz + ", billIds=" + billIds
                + ", needWait=" + needWait + "}";
    }
}
