/*
 * Stores the scheme from initParam for subclasses and accepts every pair.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 默认匹配：不限定条件，参与结算的主辅方分录按顺序结算；也是其他匹配器的参数基类
 */
public class DefaultMatcher implements ISettleMatcher {

    /**
     * Null until initParam runs, so subclasses that read it need initParam called first.
     */
    protected SettleSchemeVO scheme;

    @Override
    public void initParam(SettleMatcherParam param) {
        this.scheme = param.getScheme();
    }

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        return true;
    }
}
