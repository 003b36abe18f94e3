package kd.fi.arapcommon.api.settle;

import kd.fi.arapcommon.api.param.AssignSettleParam;
import kd.fi.arapcommon.api.param.SettleResult;

/**
 * 结算服务（应收、应付各结算关系的实现由加载本模块的应用提供）
 */
public interface ISettleService {

    /**
     * 指定单据及金额结算
     */
    SettleResult assignSettle(AssignSettleParam param);
}
