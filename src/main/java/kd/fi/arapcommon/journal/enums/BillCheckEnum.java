/*
 * Enumerates twelve bill entities, each bundling a label bridge, an entity key string and a side
 * flag. The first six are receivable-side (isAr true) and the last six payable-side (false).
 * Callers read the key with getValue, the label with getName and the side with isAr. All twelve
 * entity keys differ.
 */
package kd.fi.arapcommon.journal.enums;

import kd.fi.arapcommon.enums.MultiLangEnumBridge;

public enum BillCheckEnum {

    /**
     * The first six constants pass true for isAr, including the cash receipt bill cas_recbill; the
     * six below pass false.
     */
    ENTITY_FINARBILL( new MultiLangEnumBridge("财务应收单", "BillCheckEnums_0", "fi-arapcommon" ),"ar_finarbill",true),
    ENTITY_ARBUSBILL( new MultiLangEnumBridge("暂估应收单", "BillCheckEnums_1", "fi-arapcommon" ),"ar_busbill",true),
    ENTITY_RECEIVEDBILL( new MultiLangEnumBridge("预收单", "BillCheckEnums_2", "fi-arapcommon" ),"ar_receivedbill",true),
    CAS_RECBILL( new MultiLangEnumBridge("收款单", "BillCheckEnums_3", "fi-arapcommon" ),"cas_recbill",true),
    AR_SETTLERECORD( new MultiLangEnumBridge("应收结算记录", "BillCheckEnums_4", "fi-arapcommon" ),"ar_settlerecord",true),
    AR_ADJUSTEXCHBILL( new MultiLangEnumBridge("调汇单", "BillCheckEnums_10", "fi-arapcommon" ),"ar_adjustexchbill",true),

    ENTITY_FINAPBILL( new MultiLangEnumBridge("财务应付单", "BillCheckEnums_5", "fi-arapcommon" ),"ap_finapbill",false),
    ENTITY_APBUSBILL( new MultiLangEnumBridge("暂估应付单", "BillCheckEnums_6", "fi-arapcommon" ),"ap_busbill",false),
    ENTITY_PAIDBILL( new MultiLangEnumBridge("期初预付单", "BillCheckEnums_7", "fi-arapcommon" ),"ap_paidbill",false),
    CAS_PAYBILL( new MultiLangEnumBridge("付款单", "BillCheckEnums_8", "fi-arapcommon" ),"cas_paybill",false),
    /**
     * Has the same label text as AR_ADJUSTEXCHBILL, so getName cannot tell the two apart; only the
     * entity key and isAr can.
     */
    AP_ADJUSTEXCHBILL( new MultiLangEnumBridge("调汇单", "BillCheckEnums_11", "fi-arapcommon" ),"ap_adjexchbill",false),
    AP_SETTLERECORD( new MultiLangEnumBridge("应付结算记录", "BillCheckEnums_9", "fi-arapcommon" ),"ap_settlerecord",false);

    private MultiLangEnumBridge bridge;
    private boolean isAr;
    private String value;

    /**
     * The entity key comes before the flag, the reverse of the field declaration order, so any new
     * constant must follow this argument order.
     */
    BillCheckEnum(MultiLangEnumBridge bridge,String value, boolean isAr) {
        this.bridge = bridge;
        this.isAr = isAr;
        this.value = value;
    }

    public boolean isAr() {
        return isAr;
    }

    public String getName() {
        // Asks the bridge for the text on every call; the enum caches nothing.
        return this.bridge.loadKDString();
    }

    public String getValue() {
        return this.value;
    }

}
