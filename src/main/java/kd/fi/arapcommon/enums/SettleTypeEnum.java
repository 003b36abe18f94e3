/*
 * Settle types; IMPORT is the only constant, and getValue returns its key.
 */
package kd.fi.arapcommon.enums;

/**
 * 结算类型
 */
public enum SettleTypeEnum {

    // 引入结算
    IMPORT("import");

    private final String value;

    SettleTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
