/*
 * Flags receipt bills whose date falls in an accounts receivable period that is already closed for
 * the bill's settlement org. The org is read from the first entry row's e_settleorg. Closing dates
 * are loaded from "ar_init" in one query. Parameter cs104, cached per org, chooses between the
 * actual receipt date and the business date. A bill is flagged when DateUtils.getDiffDays(date,
 * currentdate) is positive.
 */
package kd.fi.arapcommon.validator;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.util.DateUtils;

public class CasRecDateValidator implements IOthersExecCtrlService {

    private static final Log logger = LogFactory.getLog(CasRecDateValidator.class);

    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = new HashSet<>(8);
        selector.add("id");
        selector.add("payeedate");
        selector.add("bizdate");
        selector.add("entry.e_settleorg");
        return selector;
    }

    @Override
    public Map<Long, String> validate(DynamicObject[] others) {
        // 出参
        Map<Long, String> result = new HashMap<>(others.length);
        // 根据单据体找到对应的结算组织
        Set<Long> orgIds = new HashSet<>(8);
        for (DynamicObject info : others) {
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entry");
            // Each bill must have at least one entry row, because only the first row's settlement
            // org is read.
            Long orgId = entryCol.get(0).getLong("e_settleorg.id");
            orgIds.add(orgId);
        }
        // 查出组织对应的期初关账日期
        Map<Long, Date> currentDateMap = new HashMap<>(8);
        // One load covers all orgs; an org with no "ar_init" record has no closing date and its
        // bills pass.
        DynamicObject[] initInfos = BusinessDataServiceHelper.load("ar_init", "org,currentdate", new QFilter[] { new QFilter("org", "in", orgIds) });
        for (DynamicObject initInfo : initInfos) {
            currentDateMap.put(initInfo.getLong("org.id"), initInfo.getDate("currentdate"));
        }
        // 查组织对应的出纳参数，判断单据日期是否已关账
        Map<Long, Object> casParamMap = new HashMap<>(8);
        for (DynamicObject info : others) {
            Long orgId = info.getDynamicObjectCollection("entry").get(0).getLong("e_settleorg.id");
            logger.info("CasPayDateValidator orgId : " + orgId);
            Object casParam = casParamMap.get(orgId);
            // Values that ObjectUtils treats as empty are never cached, so the parameter is
            // fetched again for each bill of that org.
            if (ObjectUtils.isEmpty(casParam)) {
                casParam = SystemParameterHelper.getCasParam(orgId, "cs104");
                casParamMap.put(orgId, casParam);
            }
            logger.info("CasPayDateValidator casParam : " + casParam);
            Date recDate = null;
            // 日期来源为实际收款日期
            if (Objects.equals(casParam, "2")) {
                recDate = info.getDate("payeedate");
            } else {
                recDate = info.getDate("bizdate");
            }
            logger.info("CasPayDateValidator recDate : " + recDate);
            Date currentDate = currentDateMap.get(orgId);
            logger.info("CasPayDateValidator currentDate : " + currentDate);
            // The check is skipped when either date is null, so a bill without a receipt date
            // passes.
            if (recDate != null && currentDate != null && DateUtils.getDiffDays(recDate, currentDate) > 0) {
                result.put(info.getLong("id"), ResManager.loadKDString("收款单结算组织对应的应收期间已经关账，请先在应收系统反关账，再执行操作。", "CasRecDateValidator_0",
                    "fi-arapcommon"));
            }
        }
        // Only failing bills are returned, keyed by id and mapped to the localized message.
        return result;
    }

}
