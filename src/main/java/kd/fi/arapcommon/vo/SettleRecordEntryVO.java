/*
 * Holds one assistant entry of a settlement record: bill, entry, entity and its settled amount in
 * original and local currency.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;

/**
 * 结算记录分录：辅方单据分录及其结算金额(辅方币别)
 */
public class SettleRecordEntryVO {

    private long billId;
    private long billEntryId;
    private String billEntity;
    /**
     * Both amounts start at zero rather than null, so they can be added to without a null check.
     */
    private BigDecimal settleAmt = BigDecimal.ZERO;
    /**
     * Settled amount in local currency, kept beside the original-currency amount.
     */
    private BigDecimal localSettleAmt = BigDecimal.ZERO;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(long billEntryId) {
        this.billEntryId = billEntryId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    public void setSettleAmt(BigDecimal settleAmt) {
        this.settleAmt = settleAmt;
    }

    public BigDecimal getLocalSettleAmt() {
        return localSettleAmt;
    }

    public void setLocalSettleAmt(BigDecimal localSettleAmt) {
        this.localSettleAmt = localSettleAmt;
    }
}
