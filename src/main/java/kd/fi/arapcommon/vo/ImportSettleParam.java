/*
 * Holds one boxed flag, default TRUE, read through isDisposeImportBill.
 */
package kd.fi.arapcommon.vo;

/**
 * 引入结算参数：结算后是否回写引入结算记录的结算结果并保存
 */
public class ImportSettleParam {

    private Boolean disposeImportBill = Boolean.TRUE;

    /**
     * The boxed value can be null if set to null, so callers that unbox it must allow for that.
     */
    public Boolean isDisposeImportBill() {
        return disposeImportBill;
    }

    public void setDisposeImportBill(Boolean disposeImportBill) {
        this.disposeImportBill = disposeImportBill;
    }
}
