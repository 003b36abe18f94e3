/*
 * Reads plan split schemes. It loads schemes for a bill entity and organization, picks the first
 * match for a bill, and turns a scheme's entry rows into a detail-to-plan field map.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划拆分方案(arap_plansplitscheme：billentity 单据实体、org 组织(空为全部组织)、
 * 分录entryentity的detailfield 明细字段 -> planfield 计划字段)
 */
public class PlanSplitSchemeServiceHelper {

    private static final String SCHEME = "arap_plansplitscheme";

    /** 组织可用的该单据的拆分方案 */
    public static DynamicObject[] getMatchSchemes(String entityNumber, long orgId) {
        // Org 0 stands for schemes open to all organizations, so both those and the org's own
        // schemes are returned.
        return BusinessDataServiceHelper.load(SCHEME, "id,billentity,org,entryentity.detailfield,entryentity.planfield",
                new QFilter[] {new QFilter("billentity", "=", entityNumber), new QFilter("org", "in", new Long[] {orgId, 0L})});
    }

    /** 候选方案中第一个与单据的实体、组织匹配的方案，没有时为null */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] candidates) {
        // Returns the first candidate in array order. Load order decides between an org-specific
        // scheme and an all-org one.
        long orgId = bill.getLong("org.id");
        for (DynamicObject scheme : candidates) {
            long schemeOrg = scheme.getLong("org.id");
            if (bill.getDataEntityType().getName().equals(scheme.getString("billentity"))
                    && (schemeOrg == 0L || schemeOrg == orgId)) {
                return scheme;
            }
        }
        return null;
    }

    public static DynamicObject matchSingleScheme(DynamicObject bill) {
        // Loads candidates with the bill's own entity name and organization, then filters them
        // again.
        return matchSingleScheme(bill, getMatchSchemes(bill.getDataEntityType().getName(), bill.getLong("org.id")));
    }

    /** 方案的维度关系：明细字段标识 -> 计划字段标识 */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject scheme) {
        Map<String, String> map = new LinkedHashMap<>(4);
        for (DynamicObject row : scheme.getDynamicObjectCollection("entryentity")) {
            // A repeated detail field keeps the last plan field, because put replaces the earlier
            // one.
            map.put(row.getString("detailfield"), row.getString("planfield"));
        }
        return map;
    }
}
