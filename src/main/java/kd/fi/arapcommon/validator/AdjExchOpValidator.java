/*
 * Validates adjust-exchange operations on AR or AP adjustment records, choosing the side from the
 * entity key. validate first fills two maps for every org in the batch, the org's init record and
 * whether it takes part in adjustment, using one lookup each. It then checks each record against
 * these maps: already adjusted, org not taking part, initialization unfinished, missing or
 * out-of-range period, and an unadjusted record for the previous period. All failures for one
 * record are joined into a single error that begins with its org and period name.
 */
package kd.fi.arapcommon.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.service.AdjExchService;
import kd.fi.arapcommon.util.EmptyUtils;

public class AdjExchOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 缓存组织和期初信息
        List<Long> orgIds = new ArrayList<>(8);
        // Keyed by org id; if several init records share an org, the one loaded last wins. An org
        // with no init record is absent here, which later counts as unfinished initialization.
        Map<Long, DynamicObject> orgAndInitDoMap = new HashMap<>(8);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            orgIds.add(data.getLong("org.id"));
        }
        // One load covers the whole batch; an org id repeated in the IN list causes no harm.
        DynamicObject[] initArr = BusinessDataServiceHelper.load(isAr() ? "ar_init" : "ap_init",
                "id,org,startperiod,curperiod,currentdate", new QFilter[] {new QFilter("org", "in", orgIds)});
        for (DynamicObject initData : initArr) {
            orgAndInitDoMap.put(initData.getLong("org.id"), initData);
        }
        // 缓存组织是否参与调汇
        AdjExchService adjExchService = new AdjExchService(isAr() ? "ar" : "ap");
        // An org missing from this map is handled the same as an org that does not take part in
        // adjustment.
        Map<Long, Boolean> orgAndParamMap = adjExchService.getIsParticipateInAdjExchMap(orgIds);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            List<String> errorMessageList = new ArrayList<>(8);
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            Long orgId = org.getLong("id");
            // Falls back to the localized opening-period label when the record has no period, so
            // the error prefix always names some period.
            String periodName = ResManager.loadKDString("期初", "CancelAdjExchValidator_0", "fi-arapcommon");
            DynamicObject period = data.getDynamicObject("period");
            if (period != null) {
                periodName = period.getString("name");
            }
            // An already adjusted record gets only this error; none of the other checks run for
            // it.
            if (data.getBoolean("isadjexch")) {
                errorMessageList.add(ResManager.loadKDString("只有未调汇的组织才可以进行调汇，请取消调汇后重试！",
                        "TerminalAdjustExchList_9", "fi-arapcommon"));
            } else {
                // 校验参数
                Boolean isParticipateInAdjExch = orgAndParamMap.get(orgId);
                if (isParticipateInAdjExch == null || !isParticipateInAdjExch.booleanValue()) {
                    errorMessageList.add(ResManager.loadKDString("该组织不参与调汇，请修改后重试", "AdjExchOpValidator_0",
                            "fi-arapcommon"));
                }

                // 期初校验
                DynamicObject initData = orgAndInitDoMap.get(orgId);
                // No init data, or an empty current period on it, means initialization has not
                // been finished for this org; the period checks below then have nothing to compare.
                boolean initUnfinished = initData == null || EmptyUtils.isEmpty(initData.getDynamicObject("curperiod"));
                if (initUnfinished) {
                    errorMessageList.add(ResManager.loadKDString("未结束初始化不允许调汇", "AdjExchOpValidator_1",
                            "fi-arapcommon"));
                }

                // 期间校验
                boolean isPeriod = data.getBoolean("isperiod");
                // Records flagged isperiod skip every period check, including the previous-period
                // lookup.
                if (!isPeriod) {
                    boolean periodNull = EmptyUtils.isEmpty(period);
                    if (periodNull) {
                        errorMessageList.add(ResManager.loadKDString("请维护选中数据的当前期间", "TerminalAdjustExchList_6",
                                "fi-arapcommon"));
                    }

                    // Both a period and finished init data are required, since the compared dates
                    // come from each of them.
                    if (!periodNull && !initUnfinished) {
                        Date validatorDate = period.getDate("enddate");
                        Date curperiodEndDate = initData.getDate("curperiod.enddate");
                        Date currentDate = initData.getDate("currentdate");
                        // Together with the next check, the period end date must be on or after
                        // the end of the init record's current period and strictly before its
                        // currentdate; an end date equal to currentdate fails the second check.
                        if (validatorDate.compareTo(curperiodEndDate) < 0) {
                            errorMessageList.add(ResManager.loadKDString("调汇期间小于结算组织的当前期间，不允许调汇！",
                                    "TerminalAdjustExchList_5", "fi-arapcommon"));
                        }
                        if (validatorDate.compareTo(currentDate) >= 0) {
                            errorMessageList.add(ResManager.loadKDString("未关账到调汇期间的结束日期，不允许调汇！",
                                    "TerminalAdjustExchList_10", "fi-arapcommon"));
                        }
                        // 校验调汇状态
                        Long startPeriodId = (Long) initData.getDynamicObject("startperiod").getPkValue();
                        Long periodId = (Long) period.getPkValue();
                        // Stays 0 when the record is in the start period, so the query below then
                        // filters on period id 0 instead of a previous period.
                        long lastPeriodId = 0L;
                        if (!startPeriodId.equals(periodId)) {
                            DynamicObject lastPeriod = PeriodHelper.getPrevPeriod(periodId);
                            lastPeriodId = lastPeriod.getLong("id");
                        }
                        // 查询条件
                        QFilter isAdjExchFilter = new QFilter("org.id", "=", orgId);
                        isAdjExchFilter.and(new QFilter("isadjexch", "=", Boolean.FALSE));
                        QFilter periodFilter = new QFilter("period.id", "=", lastPeriodId);
                        QFilter isArFilter = new QFilter("bizsystem", "=", isAr() ? "AR" : "AP");
                        // 上一期间未调汇的组织不允许调汇
                        boolean periodIsAdjExchFlag = QueryServiceHelper.exists(isAr() ? "ar_adjustexch" : "ap_adjustexch",
                                new QFilter[] {isAdjExchFilter, periodFilter, isArFilter});
                        if (periodIsAdjExchFlag) {
                            errorMessageList.add(ResManager.loadKDString("选中组织调汇期间的上一期状态为已调汇时，才允许对当前期间调汇，请检查后重试！",
                                    "TerminalAdjustExchList_4", "fi-arapcommon"));
                        }
                    }
                }
            }
            // Messages are appended with no separator after the org and period prefix, giving one
            // error per data entity.
            if (EmptyUtils.isNotEmpty(errorMessageList)) {
                StringBuilder errorInfo = new StringBuilder();
                errorInfo.append(String.format(
                        ResManager.loadKDString("组织：%1$s，期间：%2$s，", "CancelAccrualValidator_3", "fi-ar-opplugin"),
                        org.getString("name"), periodName));
                for (String errorMessage : errorMessageList) {
                    errorInfo.append(errorMessage);
                }
                addErrorMessage(dataEntity, errorInfo.toString());
            }
        }
    }

    /**
     * Any entity key other than ar_adjustexch, including null, selects the AP entities, keys and
     * bizsystem value.
     */
    private boolean isAr() {
        return "ar_adjustexch".equals(this.entityKey);
    }
}
