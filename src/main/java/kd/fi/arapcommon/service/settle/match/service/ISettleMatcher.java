/*
 * Implementations get the scheme through initParam, then answer match for each main and auxiliary
 * entry pair.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 结算匹配器：判断辅方分录能否与主方分录结算
 */
public interface ISettleMatcher {

    void initParam(SettleMatcherParam param);

    boolean match(BillSettleVO main, BillSettleVO asst);
}
