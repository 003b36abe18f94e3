/*
 * Immutable carrier of the scheme and settle type for ISettleRecordBuilder.initParam; the settle
 * type is applied only to records that come back from doBuild without one.
 */
package kd.fi.arapcommon.service.settle.settlerecord;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算记录构造参数：结算方案与结算类型(如"auto"自动结算)
 */
public class SettleRecordBuildParam {

    private final SettleSchemeVO scheme;
    private final String settleType;

    public SettleRecordBuildParam(SettleSchemeVO scheme, String settleType) {
        this.scheme = scheme;
        this.settleType = settleType;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }

    public String getSettleType() {
        return settleType;
    }
}
