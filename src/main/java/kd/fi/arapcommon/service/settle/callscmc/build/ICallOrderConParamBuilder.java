/*
 * Per-entity builder of order and contract writeback params, prepared once through initParam.
 */
package kd.fi.arapcommon.service.settle.callscmc.build;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;

/**
 * 订单/合同回写参数构造器(按主方单据实体)
 */
public interface ICallOrderConParamBuilder {

    /**
     * Called before buildParam so that it can see the internal-counterparty context.
     */
    void initParam(CallSCMCParam callSCMCParam);

    /**
     * 主方单据分录的回写参数；分录不参与回写时为空
     */
    Map<String, Object> buildParam(BigDecimal amount, DynamicObject bill, DynamicObject entry);
}
