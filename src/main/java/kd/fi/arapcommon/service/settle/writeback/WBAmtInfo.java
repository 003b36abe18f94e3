/*
 * Running totals to which writeBack adds one settlement record's amounts at a time, starting from
 * zero.
 */
package kd.fi.arapcommon.service.settle.writeback;

import java.math.BigDecimal;

/**
 * 单据表头待回写金额(原币、本位币)
 */
public class WBAmtInfo {

    public BigDecimal wbAmt = BigDecimal.ZERO;
    public BigDecimal wbLocalAmt = BigDecimal.ZERO;

    public void add(BigDecimal amt, BigDecimal localAmt) {
        wbAmt = wbAmt.add(amt);
        wbLocalAmt = wbLocalAmt.add(localAmt);
    }
}
