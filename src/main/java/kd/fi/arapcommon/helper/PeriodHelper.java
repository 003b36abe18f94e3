/*
 * Finds the previous accounting period. It looks for the period of the same type whose end date is
 * the latest of those ending before the given period begins.
 */
package kd.fi.arapcommon.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会计期间(bd_period)查询
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /**
     * 同一期间类型中，结束日期早于该期间开始日期的最后一个期间
     *
     * @return 上一期间；没有时为null
     */
    public static DynamicObject getPrevPeriod(Long periodId) {
        // An unknown id returns null instead of querying.
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, PERIOD);
        if (period == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", period.getLong("periodtype.id"));
        filter.and(new QFilter("enddate", "<", period.getDate("begindate")));
        DynamicObject prev = null;
        for (DynamicObject candidate : BusinessDataServiceHelper.load(PERIOD, "id,enddate", filter.toArray())) {
            // A linear scan keeps the latest end date. Because the test is strictly after, ties
            // keep the first candidate loaded.
            if (prev == null || candidate.getDate("enddate").after(prev.getDate("enddate"))) {
                prev = candidate;
            }
        }
        return prev;
    }
}
