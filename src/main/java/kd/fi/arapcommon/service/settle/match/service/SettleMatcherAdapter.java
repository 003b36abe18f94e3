/*
 * Delegates match to an injected IMatchService; initParam still stores the scheme, which this
 * class does not read.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.service.match.IMatchService;
import kd.fi.arapcommon.vo.BillSettleVO;

/**
 * 把自定义匹配服务(IMatchService)适配为结算匹配器
 */
public class SettleMatcherAdapter extends DefaultMatcher {

    private IMatchService matchService;

    /**
     * Must be set before match, which otherwise throws NullPointerException.
     */
    public void setMatchService(IMatchService matchService) {
        this.matchService = matchService;
    }

    @Override
    public boolean match(BillSettleVO main, BillSettleVO asst) {
        return matchService.match(main, asst);
    }
}
