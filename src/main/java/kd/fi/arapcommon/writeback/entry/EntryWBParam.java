/*
 * Carries one write-back request: the direction and amount that the entry write-back services
 * read, plus a type that has only a setter.
 */
package kd.fi.arapcommon.writeback.entry;

import java.math.BigDecimal;

/**
 * 分录反写参数：反写类型、方向(true 占用，false 释放)与金额
 */
public class EntryWBParam {

    private String wbType;
    private boolean forward;
    /**
     * Starts at zero rather than null.
     */
    private BigDecimal wbAmt = BigDecimal.ZERO;

    public void setWbType(String wbType) {
        this.wbType = wbType;
    }

    public boolean isForward() {
        return forward;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public BigDecimal getWbAmt() {
        return wbAmt;
    }

    public void setWbAmt(BigDecimal wbAmt) {
        this.wbAmt = wbAmt;
    }
}
