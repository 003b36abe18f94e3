/*
 * Holds one bill entry taking part in settlement, as the main or the assistant side, with its
 * currency conversion data, amounts and match values. All fields are plain get/set pairs except
 * the match values, which are read and written by field name in a map owned by the object. Rate
 * defaults to 1 and both precisions to 2, so an object set only with amounts converts at rate 1
 * with two decimals.
 */
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 参与结算的单据分录(主方或辅方)：一行一个分录(明细行或计划行)，待结算金额在构造结算记录时被扣减
 */
public class BillSettleVO {

    private long id;
    private long entryId;
    private String billEntity;
    private long orgId;
    private String settleVersion;
    // 汇率报价方式："1"为间接报价(本位币=原币/汇率)，其他为直接报价
    private String quotation = "0";
    /**
     * Default 1 makes base and original amounts equal until a real rate is set.
     */
    private BigDecimal exchangeRate = BigDecimal.ONE;
    // 本位币金额精度
    private int basePrecision = 2;
    // 原币金额精度
    private int precision = 2;
    // 分录本次待结算金额
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    // 分录价税合计(应付/应收金额)，比例结算的权重
    private BigDecimal entryPayableAmt = BigDecimal.ZERO;
    /**
     * Counterparty type and id identify who the entry is settled with.
     */
    private String asstActType;
    private long asstActId;
    private String coreBillNo;
    // 匹配字段值(如引入结算的"importBillId")，结算方案与匹配服务按它配对
    private final Map<String, Object> matchFieldValues = new HashMap<>(4);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getBillEntity() {
        return billEntity;
    }

    public void setBillEntity(String billEntity) {
        this.billEntity = billEntity;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getSettleVersion() {
        return settleVersion;
    }

    public void setSettleVersion(String settleVersion) {
        this.settleVersion = settleVersion;
    }

    public String getQuotation() {
        return quotation;
    }

    public void setQuotation(String quotation) {
        this.quotation = quotation;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public int getBasePrecision() {
        return basePrecision;
    }

    public void setBasePrecision(int basePrecision) {
        this.basePrecision = basePrecision;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public BigDecimal getEntryPayableAmt() {
        return entryPayableAmt;
    }

    public void setEntryPayableAmt(BigDecimal entryPayableAmt) {
        this.entryPayableAmt = entryPayableAmt;
    }

    public String getAsstActType() {
        return asstActType;
    }

    public void setAsstActType(String asstActType) {
        this.asstActType = asstActType;
    }

    public long getAsstActId() {
        return asstActId;
    }

    public void setAsstActId(long asstActId) {
        this.asstActId = asstActId;
    }

    public String getCoreBillNo() {
        return coreBillNo;
    }

    public void setCoreBillNo(String coreBillNo) {
        this.coreBillNo = coreBillNo;
    }

    /**
     * Returns null for a field that was never set.
     */
    public Object getMatchFieldValue(String field) {
        return matchFieldValues.get(field);
    }

    /**
     * Setting a field again replaces its previous value.
     */
    public void setMatchFieldValue(String field, Object value) {
        matchFieldValues.put(field, value);
    }

    /**
     * Returns the object's own map, so changes through it change this object.
     */
    public Map<String, Object> getMatchFieldValues() {
        return matchFieldValues;
    }
}
