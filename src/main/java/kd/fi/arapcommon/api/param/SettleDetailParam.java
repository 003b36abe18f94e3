/*
 * Describes one bill in an assign-settle request: its id, the amount to settle now, and optional
 * match-field values kept in a small map.
 */
package kd.fi.arapcommon.api.param;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 指定结算的一张单据及本次结算金额，可带匹配字段值(供匹配服务配对主辅方)
 */
public class SettleDetailParam {

    private final long billId;
    private final BigDecimal settleAmt;
    private final Map<String, Object> matchFieldValues = new HashMap<>(2);

    public SettleDetailParam(long billId, BigDecimal settleAmt) {
        this.billId = billId;
        this.settleAmt = settleAmt;
    }

    public long getBillId() {
        return billId;
    }

    public BigDecimal getSettleAmt() {
        return settleAmt;
    }

    /**
     * Setting the same field again overwrites the earlier value. getMatchFieldValues returns this
     * same live map.
     */
    public void setMatchFieldValue(String field, Object value) {
        matchFieldValues.put(field, value);
    }

    public Map<String, Object> getMatchFieldValues() {
        return matchFieldValues;
    }
}
