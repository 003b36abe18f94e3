/*
 * Contract for pushing the change in entry settled amounts to linked orders and contracts:
 * initParam supplies the context, then invoke works from the written-back bills and their
 * before-state, passed in or read from storage.
 */
package kd.fi.arapcommon.service.settle.callscmc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.CallSCMCParam;
import kd.fi.arapcommon.vo.SettleRecordVO;

/**
 * 结算(反结算)后把分录结算金额的变化回写到采购/销售订单与合同
 */
public interface ICallOrderConInvoker {

    void initParam(CallSCMCParam callSCMCParam);

    /**
     * 回写前的金额从库中读取
     */
    void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills);

    void invoke(List<SettleRecordVO> settleRecords, DynamicObject[] wbAfterBills, DynamicObject[] wbBeforeBills);
}
