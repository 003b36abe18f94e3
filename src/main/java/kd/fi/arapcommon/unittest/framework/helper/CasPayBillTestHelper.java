/*
 * Pushes source bills to payment bills, audits them, and then runs the "pay" operation on them.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推付款单并付款
 */
public class CasPayBillTestHelper {

    /** 源单下推付款单，设置单据编号，保存、提交、审核后付款；付款失败时抛出其提示 */
    public static DynamicObject[] fullPushPayBill(String srcEntity, List<Long> srcIds, String billno) {
        DynamicObject[] payBills = BillPushTestHelper.fullPush(srcEntity, "cas_paybill", srcIds, billno);
        // Pay runs only after save, submit and audit have succeeded, on all pay bills together.
        BillPushTestHelper.operate("pay", "cas_paybill", payBills);
        return payBills;
    }
}
