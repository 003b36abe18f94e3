/*
 * An accumulator for one split group: its dimension values and running totals in original and
 * local currency, both starting at zero.
 */
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 计划拆分的明细分组：维度值(明细字段标识 -> 值)与分组价税合计(原币、本位币)
 */
public class DetailGroupData {

    private final Map<String, Object> dimensionMap;
    private BigDecimal priceTaxTotal = BigDecimal.ZERO;
    private BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;

    public DetailGroupData(Map<String, Object> dimensionMap) {
        this.dimensionMap = dimensionMap;
    }

    /** 把一行明细的金额计入分组 */
    public void add(BigDecimal amt, BigDecimal localAmt) {
        // BigDecimal.add throws on a null argument, so each row needs both amounts set.
        priceTaxTotal = priceTaxTotal.add(amt);
        priceTaxTotalLocal = priceTaxTotalLocal.add(localAmt);
    }

    public Map<String, Object> getDimensionMap() {
        return dimensionMap;
    }

    public BigDecimal getPriceTaxTotal() {
        return priceTaxTotal;
    }

    public BigDecimal getPriceTaxTotalLocal() {
        return priceTaxTotalLocal;
    }
}
