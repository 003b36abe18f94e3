/*
 * Settle detail types; BYHEAD is the only constant, and getValue returns its key.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算明细类型
 */
public enum SettleDetailTypeEnum {

    // 按单据头结算
    BYHEAD("byhead");

    private final String value;

    SettleDetailTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
