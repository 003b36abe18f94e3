/*
 * Reads line-type settings: whether an organization's receivable or payable parameters switch line
 * types on, which business type a bill type defaults to, and which line type a business type
 * defaults to. Each lookup loads a single record by id and returns null or 0 when a link in the
 * chain is absent.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 行类型：组织是否启用行类型(应收/应付参数islinetype)，单据类型的默认业务类型(bos_billtype.defaultbiztype)，
 * 业务类型的默认行类型(bd_biztype.defaultlinetype)
 */
public class LineTypeHelper {

    public static boolean getParam(long orgId, boolean isAr) {
        // Only a stored Boolean.TRUE counts as enabled, so a missing parameter gives false. The
        // isAr flag picks the receivable or payable parameter set.
        return Boolean.TRUE.equals(isAr ? SystemParameterHelper.getARAppParameter(orgId, "islinetype")
                : SystemParameterHelper.getAPAppParameter(orgId, "islinetype"));
    }

    /** 单据类型的默认业务类型，没有时为null */
    public static DynamicObject getDefaultBizType(long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingle(billTypeId, "bos_billtype");
        // The bill type only holds a reference, so the business type is loaded again in full when
        // present.
        DynamicObject bizType = billType == null ? null : billType.getDynamicObject("defaultbiztype");
        return bizType == null ? null : BusinessDataServiceHelper.loadSingle(bizType.getPkValue(), "bd_biztype");
    }

    /** 业务类型的默认行类型id，没有时为0 */
    public static long getDefaultLineTypeId(long bizTypeId) {
        DynamicObject bizType = BusinessDataServiceHelper.loadSingle(bizTypeId, "bd_biztype");
        return bizType == null ? 0L : bizType.getLong("defaultlinetype");
    }

    public static DynamicObject getLineTypebyId(long lineTypeId) {
        return BusinessDataServiceHelper.loadSingle(lineTypeId, "bd_linetype");
    }
}
