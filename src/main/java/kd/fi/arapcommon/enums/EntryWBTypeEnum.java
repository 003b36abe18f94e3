/*
 * Entry write-back types; PUSH is the only constant, and getValue returns its key.
 */
package kd.fi.arapcommon.enums;

/**
 * 分录反写类型
 */
public enum EntryWBTypeEnum {

    /** 下推(锁定/释放) */
    PUSH("push");

    private final String value;

    EntryWBTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
