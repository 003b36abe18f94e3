/*
 * Lists the payable invoice service names. Each constant holds a fixed lowercase string, which
 * getValue returns.
 */
package kd.fi.arapcommon.enums;

/**
 * 应付发票服务名称
 */
public enum ApInvoiceServiceEnum {

    /** 无源发票归集 */
    NOSRCCOLLECT("nosrccollect"),
    /** 按财务应付单归集发票 */
    FINAPCOLLECT("finapcollect"),
    /** 发票分配 */
    ASSGININVOICE("assigninvoice"),
    /** 发票差异调整 */
    INVOCIEADJUST("invoiceadjust"),
    /** 同步发票附件 */
    SYNATTACHMENT("synattachment");

    private final String value;

    ApInvoiceServiceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
