/*
 * Immutable holder that carries the settlement scheme into each matcher's initParam; the value is
 * stored as given.
 */
package kd.fi.arapcommon.service.settle.match.service;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 匹配器参数
 */
public class SettleMatcherParam {

    private final SettleSchemeVO scheme;

    public SettleMatcherParam(SettleSchemeVO scheme) {
        this.scheme = scheme;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }
}
