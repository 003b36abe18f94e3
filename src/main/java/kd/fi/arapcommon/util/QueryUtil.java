/*
 * Looks up a material's unit conversion rate through UnitConvertHelper; the method is not static,
 * so callers need an instance.
 */
package kd.fi.arapcommon.util;

import java.math.BigDecimal;

import kd.fi.arapcommon.helper.UnitConvertHelper;

/**
 * 基础资料查询工具
 */
public class QueryUtil {

    /** 物料计量单位到基本单位的换算率，未设置时为1 */
    public BigDecimal getConvertRate(long materialId, long measureUnitId, long baseUnitId) {
        return UnitConvertHelper.getUnitRateConv(materialId, measureUnitId, baseUnitId);
    }
}
