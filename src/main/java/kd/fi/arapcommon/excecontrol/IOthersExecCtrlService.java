package kd.fi.arapcommon.excecontrol;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 事中监控：对其他模块单据(如出纳付款单、收款单)的检查
 */
public interface IOthersExecCtrlService {

    /**
     * @return 检查前单据需要加载的字段
     */
    Set<String> preparePropertys();

    /**
     * @param others 待检查的单据
     * @return 单据id -> 错误信息；不在结果中的单据检查通过
     */
    Map<Long, String> validate(DynamicObject[] others);
}
