/*
 * Pushes source bills to payable invoices and sets the "ap_001" application parameter for an
 * organisation.
 */
package kd.fi.arapcommon.unittest.framework.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.AppParameterServiceHelper;

/**
 * 下推收票单，设置应付参数ap_001
 */
public class ApInvoiceBillTestHelper {

    /** 源单下推收票单，保存、提交、审核，返回第一张 */
    public static DynamicObject pushInvoice(String srcEntity, List<Long> srcIds) {
        // Passes no bill number, so the invoices keep their own numbers; only the first target
        // from all pushed sources is returned.
        return BillPushTestHelper.fullPush(srcEntity, "ap_invoice", srcIds, null)[0];
    }

    /**
     * Sets "ap_001" in the "ap" application for the given organisation only.
     */
    public static void setAP001(long orgId, boolean value) {
        AppParameterServiceHelper.setParameter("ap", orgId, "ap_001", value);
    }
}
