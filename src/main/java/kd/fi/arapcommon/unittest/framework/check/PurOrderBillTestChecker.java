/*
 * No assertion loads anything itself; each reads the given object's field and compares it through
 * assertAmt.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import org.junit.Assert;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 采购订单的反写金额：预付金额(prepayamount)、已结算金额(settledamt)、分录的应付数量(apqty)和应付金额(apamount)
 */
public class PurOrderBillTestChecker {

    public static void validatePurOrderHeadAmt(DynamicObject purOrder, BigDecimal prepayAmt, BigDecimal settledAmt) {
        assertAmt(purOrder, "prepayamount", prepayAmt);
        assertAmt(purOrder, "settledamt", settledAmt);
    }

    /**
     * Checks one purchase order entry, so pass the entry row, not the order header.
     */
    public static void validatePurOrderApData(DynamicObject billEntry, BigDecimal prepayAmt, BigDecimal apQty, BigDecimal apAmt) {
        assertAmt(billEntry, "prepayamount", prepayAmt);
        assertAmt(billEntry, "apqty", apQty);
        assertAmt(billEntry, "apamount", apAmt);
    }

    /**
     * Compares with compareTo, so scale is ignored (1.0 equals 1.00); the failure message shows
     * the entity, field, actual value and expected value.
     */
    static void assertAmt(DynamicObject obj, String key, BigDecimal expected) {
        BigDecimal actual = obj.getBigDecimal(key);
        Assert.assertTrue(obj.getDataEntityType().getName() + "." + key + ": " + actual + " <> " + expected,
                expected.compareTo(actual) == 0);
    }
}
