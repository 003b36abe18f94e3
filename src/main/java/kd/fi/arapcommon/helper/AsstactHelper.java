/*
 * Tells, for each counterparty id, whether its supplier or customer record has an internal company
 * set. The bill-level method groups counterparty ids by entity type and delegates to the
 * per-entity query.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 往来户查询：是否内部业务单元(供应商、客户资料的内部单位有值)
 */
public class AsstactHelper {

    /**
     * 财务应付/应收单的往来户(asstacttype为供应商或客户)是否内部业务单元
     *
     * @return 往来户id -> 是否内部业务单元
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(DynamicObject[] bills) {
        Map<String, List<Long>> idsByType = new HashMap<>(2);
        for (DynamicObject bill : bills) {
            String asstactType = bill.getString("asstacttype");
            // Bills whose counterparty is of any other type are skipped and get no entry in the
            // result.
            if ("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) {
                idsByType.computeIfAbsent(asstactType, k -> new ArrayList<>(16)).add(bill.getLong("asstact"));
            }
        }
        Map<Long, Boolean> result = new HashMap<>(16);
        idsByType.forEach((type, ids) -> result.putAll(isExistInternalBusinessUnit(type, ids.toArray(new Long[0]))));
        return result;
    }

    /**
     * @return 往来户id -> 是否内部业务单元(资料不存在的为否)
     */
    public static Map<Long, Boolean> isExistInternalBusinessUnit(String asstactEntity, Long[] ids) {
        // Every id starts as false, so ids with no matching record still appear. The query runs
        // only for a non-empty array.
        Map<Long, Boolean> result = new HashMap<>(ids.length);
        for (Long id : ids) {
            result.put(id, Boolean.FALSE);
        }
        if (ids.length > 0) {
            for (DynamicObject asstact : QueryServiceHelper.query(asstactEntity, "id,internal_company",
                    new QFilter[] {new QFilter("id", "in", ids)})) {
                // A non-zero internal_company id counts as internal.
                result.put(asstact.getLong("id"), asstact.getLong("internal_company") != 0L);
            }
        }
        return result;
    }
}
