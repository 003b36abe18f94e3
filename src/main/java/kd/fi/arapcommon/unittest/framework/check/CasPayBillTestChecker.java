/*
 * Test assertions on a payment bill's header settled and unsettled amounts, checked against
 * actpayamt or zero through PurOrderBillTestChecker.assertAmt.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款单的结算状态：付款金额(actpayamt)全部已结算，或全部未结算
 */
public class CasPayBillTestChecker {

    /**
     * The state expected after full settlement; validateInitialCasPayBill is the mirror case
     * before any settlement.
     */
    public static void validateFinishCasPayBill(DynamicObject payBill) {
        PurOrderBillTestChecker.assertAmt(payBill, "settleamount", payBill.getBigDecimal("actpayamt"));
        PurOrderBillTestChecker.assertAmt(payBill, "unsettleamount", BigDecimal.ZERO);
    }

    public static void validateInitialCasPayBill(DynamicObject payBill) {
        PurOrderBillTestChecker.assertAmt(payBill, "settleamount", BigDecimal.ZERO);
        PurOrderBillTestChecker.assertAmt(payBill, "unsettleamount", payBill.getBigDecimal("actpayamt"));
    }
}
