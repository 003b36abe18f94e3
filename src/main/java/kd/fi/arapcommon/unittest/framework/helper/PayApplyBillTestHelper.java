/*
 * Pushes source bills to payment applications and saves, submits and audits them through
 * BillPushTestHelper.fullPush.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推付款申请单
 */
public class PayApplyBillTestHelper {

    /** 源单下推付款申请单，设置单据编号，保存、提交、审核 */
    public static DynamicObject[] fullPushPayApply(String srcEntity, List<Long> srcIds, String billno) {
        return BillPushTestHelper.fullPush(srcEntity, "ap_payapply", srcIds, billno);
    }
}
