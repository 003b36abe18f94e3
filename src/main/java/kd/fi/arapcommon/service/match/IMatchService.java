/*
 * A pairing rule between a main-side settle row and an assistant-side settle row.
 */
package kd.fi.arapcommon.service.match;

import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 自定义结算匹配服务(结算方案按类名指定，需有公共无参构造)：判断主方分录能否与辅方分录结算，
 * 可按分录携带的匹配字段值(BillSettleVO.getMatchFieldValue)配对
 */
public interface IMatchService {

    boolean match(BillSettleVO main, BillSettleVO asst);
}
