/*
 * Holds one settlement record for a main bill entry, with its settled totals and the assistant
 * entries settled against it. Entries are added through the list returned by getEntrys, which the
 * object owns and never replaces.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 结算记录：主方单据分录(明细行或计划行)及其结算金额(主方币别)，分录为对应的辅方分录
 */
public class SettleRecordVO {

    /**
     * Settlement type, kept as the caller's string code.
     */
    private String settleType;
    private long mainBillId;
    private long mainBillEntryId;
    private String billEntity;
    // 结算层级：1按明细分录，其他按计划分录
    private int settleEntry;
    /**
     * Totals start at zero, not null.
     */
    private BigDecimal totalSettleAmt = BigDecimal.ZERO;
    /**
     * Settled total in local currency, beside the original-currency total.
     */
    private BigDecimal localTotalSettleamt = BigDecimal.ZERO;
    /**
     * Final and never replaced, so every caller that reads getEntrys sees the same list.
     */
    private final List<SettleRecordEntryVO> entrys = new ArrayList<>(4);

    public String getSettleType() {
        return settleType;
    }

    public void setSettleType(String settleType) {
        this.settleType = settleType;
    }

    public long getMainBillId() {
        return mainBillId;
    }

    public void setMainBillId(long mainBillId) {
        this.mainBillId = mainBillId;
    }

    public long getMainBillEntryId() {
        return mainBillEntryId;
    }

    public void setMainBillEntryId(long mainBillEntryId) {
        this.mainBillEntryId = mainBillEntryId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    /**
     * 1 means the main entry is a detail row; other values mean a plan row.
     */
    public int getSettleEntry() {
        return settleEntry;
    }

    public void setSettleEntry(int settleEntry) {
        this.settleEntry = settleEntry;
    }

    public BigDecimal getTotalSettleAmt() {
        return totalSettleAmt;
    }

    public void setTotalSettleAmt(BigDecimal totalSettleAmt) {
        this.totalSettleAmt = totalSettleAmt;
    }

    public BigDecimal getLocalTotalSettleamt() {
        return localTotalSettleamt;
    }

    public void setLocalTotalSettleamt(BigDecimal localTotalSettleamt) {
        this.localTotalSettleamt = localTotalSettleamt;
    }

    /**
     * Returns the live list; there is no setter, so entries are added through it.
     */
    public List<SettleRecordEntryVO> getEntrys() {
        return entrys;
    }
}
