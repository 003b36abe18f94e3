/*
 * Checks for period-end exchange adjustment in receivables or payables. The app prefix chooses the
 * parameter set, the init entity and the adjustment bill type. It can batch-read each
 * organization's participation flag and collect distinct organizations from records. It also
 * checks whether cancelling an adjustment is blocked by a closed period or by adjustment bills
 * that already have vouchers.
 */
package kd.fi.arapcommon.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.journal.enums.BillCheckEnum;

/**
 * 期末调汇(应收"ar"、应付"ap")：组织是否参与调汇、反调汇检查
 */
public class AdjExchService {

    /** 应用参数：组织是否参与调汇 */
    public static final String PARAM_ADJEXCH = "isparticipateadjexch";

    /**
     * Any value other than "ar" is handled as payable in parameter and bill-type choices. It also
     * prefixes the init entity name, as in app + "_init".
     */
    private final String app;

    public AdjExchService(String app) {
        this.app = app;
    }

    /**
     * @return 组织id -> 是否参与调汇；未设置参数的组织不在结果中
     */
    public Map<Long, Boolean> getIsParticipateInAdjExchMap(List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        // Non-null values are read via String.valueOf, so only text equal to "true", ignoring
        // case, becomes true.
        SystemParameterHelper.batchGetAppParameter("ar".equals(app), orgIds, PARAM_ADJEXCH).forEach((orgId, value) -> {
            if (value != null) {
                result.put(orgId, Boolean.valueOf(String.valueOf(value)));
            }
        });
        return result;
    }

    public List<Long> getOrgIds(DynamicObject[] records) {
        // The linked set drops repeated organizations but keeps their first-seen order.
        Set<Long> orgIds = new LinkedHashSet<>(records.length);
        for (DynamicObject record : records) {
            orgIds.add(record.getLong("org.id"));
        }
        return new ArrayList<>(orgIds);
    }

    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period) {
        // Treats the call as a non-initial period check.
        return cancelAdjValidate(org, period, false);
    }

    /**
     * 反调汇检查：调汇期间(期初isInit时为起始期间)已结账，或该组织该期间(期初时无期间)的调汇单已生成凭证时不允许
     *
     * @return 错误信息；为空表示允许
     */
    public List<String> cancelAdjValidate(DynamicObject org, DynamicObject period, boolean isInit) {
        List<String> errors = new ArrayList<>(2);
        long orgId = org.getLong("id");
        DynamicObject init = BusinessDataServiceHelper.loadSingle(app + "_init", "org,startperiod,curperiod",
                new QFilter[] {new QFilter("org", "=", orgId)});
        // Without an init record both dates may be null, and the closed-period check is then
        // skipped.
        Date curEnd = init == null ? null : init.getDate("curperiod.enddate");
        Date periodEnd = isInit ? (init == null ? null : init.getDate("startperiod.enddate"))
                : (period == null ? null : period.getDate("enddate"));
        // The period counts as closed only when its end lies strictly before the current period's
        // end. Equal end dates pass.
        if (curEnd != null && periodEnd != null && periodEnd.before(curEnd)) {
            errors.add(ResManager.loadKDString("调汇期间已结账，不允许反调汇。", "AdjExchService_0", "fi-arapcommon"));
        }
        QFilter filter = new QFilter("org", "=", orgId);
        // Initial checks and a null period filter on period id 0.
        filter.and(new QFilter("period", "=", isInit || period == null ? 0L : period.getLong("id")));
        filter.and(new QFilter("isvoucher", "=", Boolean.TRUE));
        BillCheckEnum adjExchBill = "ar".equals(app) ? BillCheckEnum.AR_ADJUSTEXCHBILL : BillCheckEnum.AP_ADJUSTEXCHBILL;
        if (QueryServiceHelper.exists(adjExchBill.getValue(), filter.toArray())) {
            errors.add(ResManager.loadKDString("调汇单已生成凭证，不允许反调汇。", "AdjExchService_1", "fi-arapcommon"));
        }
        // Both errors can be returned together.
        return errors;
    }
}
