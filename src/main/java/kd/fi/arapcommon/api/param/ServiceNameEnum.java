/*
 * Names the settle, unsettle, push, transfer, adjust and write-off services. Each constant carries
 * a string key equal to its own name in lower case, which getValue returns.
 */
package kd.fi.arapcommon.api.param;

/**
 * 服务名称：ArApServiceAPIFactory 按名称取服务实现。结算服务的名称与导入结算按结算关系取服务的名称一致
 */
public enum ServiceNameEnum {

    // 结算
    APPAYSETTLE("appaysettle"),
    APSELFSETTLE("apselfsettle"),
    PAYSELFSETTLE("payselfsettle"),
    APARSETTLE("aparsettle"),
    PAYRECSETTLE("payrecsettle"),
    APRECSETTLE("aprecsettle"),
    ARRECSETTLE("arrecsettle"),
    ARSELFSETTLE("arselfsettle"),
    RECSELFSETTLE("recselfsettle"),
    ARAPSETTLE("arapsettle"),
    RECPAYSETTLE("recpaysettle"),
    ARPAYSETTLE("arpaysettle"),
    ARRECCLAIMSETTLE("arrecclaimsettle"),
    APUPDATESETTLEDATE("apupdatesettledate"),
    ARUPDATESETTLEDATE("arupdatesettledate"),
    // 反结算
    APUNSETTLE("apunsettle"),
    ARUNSETTLE("arunsettle"),
    // 推单、结转、调整
    PUSHFINAP("pushfinap"),
    PUSHBUSAP("pushbusap"),
    BUSAPWOFF("busapwoff"),
    PUSHFINAR("pushfinar"),
    PUSHBUSAR("pushbusar"),
    BUSARWOFF("busarwoff"),
    FINAPTRANSFER("finaptransfer"),
    FINARTRANSFER("finartransfer"),
    PUSHFINADJUSTAP("pushfinadjustap"),
    PUSHFINADJUSTAR("pushfinadjustar"),
    INVOICESIGN("invoicesign"),
    // 冲销
    FINAPWRITEOFF("finapwriteoff"),
    FINARWRITEOFF("finarwriteoff"),
    REVCFMWRITEOFF("revcfmwriteoff");

    /**
     * Set once in the constructor. Callers receive this string, not the constant name, so changing
     * a key here changes what every caller gets even when the constant stays the same.
     */
    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
