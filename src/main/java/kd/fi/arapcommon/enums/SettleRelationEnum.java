/*
 * Settle relations for payable and receivable write-off. Each key is the constant's name in lower
 * case, returned by getValue.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算关系
 */
public enum SettleRelationEnum {

    /** 财务应付单冲销 */
    APWRITEOFF("apwriteoff"),
    /** 财务应收单冲销 */
    ARWRITEOFF("arwriteoff");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
