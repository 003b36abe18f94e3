/*
 * Wraps the base-data exchange rate lookup and returns the quote mode together with the rate as a
 * tuple.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * 汇率查询(含报价方式)
 */
public class QuotationHelper {

    /**
     * 指定日期生效的最新汇率
     *
     * @return item1 报价方式("0"直接、"1"间接)，item2 汇率；没有汇率时为("0", 0)
     */
    public Tuple<String, BigDecimal> getExchangeRateMap(long exrateTableId, long srcCurrencyId, long destCurrencyId,
            Date date) {
        Map<String, Object> rate = BaseDataHelper.getExchangeRateMap(exrateTableId, srcCurrencyId, destCurrencyId, date);
        // No rate for that date gives direct quotation with a rate of zero.
        if (rate == null) {
            return new Tuple<>("0", BigDecimal.ZERO);
        }
        String quotation = (String) rate.get("quotation");
        // A missing quotation value defaults to direct ("0").
        return new Tuple<>(quotation == null ? "0" : quotation, (BigDecimal) rate.get("exchangeRate"));
    }
}
