/*
 * Pushes source bills to purchase inbound bills and saves, submits and audits them through
 * BillPushTestHelper.fullPush.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 下推采购入库单
 */
public class PurInBillTestHelper {

    /** 源单下推采购入库单，设置单据编号，保存、提交、审核 */
    public static DynamicObject[] fullPushPurInBill(String srcEntity, List<Long> srcIds, String billno) {
        return BillPushTestHelper.fullPush(srcEntity, "im_purinbill", srcIds, billno);
    }
}
