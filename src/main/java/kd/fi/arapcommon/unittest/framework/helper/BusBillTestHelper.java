/*
 * Pushes source bills to estimated payables and saves, submits and audits them through
 * BillPushTestHelper.fullPush.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推暂估应付单
 */
public class BusBillTestHelper {

    /** 源单下推暂估应付单，设置单据编号，保存、提交、审核 */
    public static DynamicObject[] fullPushBusApBill(String srcEntity, List<Long> srcIds, String billno) {
        return BillPushTestHelper.fullPush(srcEntity, "ap_busbill", srcIds, billno);
    }
}
