/*
 * Passes unit conversion on to InitConvertHelper, so both helpers compute rates and base
 * quantities the same way.
 */
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.convert.InitConvertHelper;

/**
 * 计量单位换算：换算率与基本单位数量(与转换帮助类的计算相同)
 */
public class UnitConvertHelper {

    /** 物料从源单位到目标单位的换算率，未设置换算关系时为1 */
    public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
        return InitConvertHelper.getUnitRateConv(materialId, srcUnitId, desUnitId);
    }

    /** 按换算率与基本单位的精度、舍入方式计算基本单位数量 */
    public static BigDecimal getBaseunitqty(BigDecimal quantity, BigDecimal covertRate, DynamicObject baseUnit) {
        return InitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit);
    }
}
