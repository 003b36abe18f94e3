/*
 * Looks up exchange rates from bd_exrate.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料查询：汇率
 */
public class BaseDataHelper {

    /**
     * 汇率表中源币别到目标币别在指定日期生效的最新汇率(bd_exrate：exratetable、srccurrency、destcurrency、
     * effectdate、quotation、exrate)
     *
     * @return exchangeRate(汇率)、quotation(报价方式)；没有汇率时为null
     */
    public static Map<String, Object> getExchangeRateMap(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId,
            Date date) {
        // Keeps rates effective on or before the date (the current time when the date is null) and
        // sorts them newest first, so the first row is the rate in force at that time.
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "exrate,quotation,effectdate",
                new QFilter[] {new QFilter("exratetable", "=", exrateTableId),
                        new QFilter("srccurrency", "=", srcCurrencyId), new QFilter("destcurrency", "=", destCurrencyId),
                        new QFilter("effectdate", "<=", date == null ? new Date() : date)}, "effectdate desc");
        // When no rate is in force, the method returns null rather than an empty map, so callers
        // must check for null.
        if (rates.isEmpty()) {
            return null;
        }
        DynamicObject rate = rates.get(0);
        Map<String, Object> result = new HashMap<>(2);
        result.put("exchangeRate", rate.getBigDecimal("exrate"));
        result.put("quotation", rate.getString("quotation"));
        // Only exrate and quotation are returned; effectdate is read just for sorting.
        return result;
    }
}
