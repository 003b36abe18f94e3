/*
 * Immutable carrier of the entity name and scheme; AbstractSettleWriteBacker.initParam copies both
 * into its fields once per call.
 */
package kd.fi.arapcommon.service.settle.writeback;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 结算回写参数：回写的单据实体与结算方案
 */
public class SettleWriteBackerParam {

    private final String entityName;
    private final SettleSchemeVO scheme;

    public SettleWriteBackerParam(String entityName, SettleSchemeVO scheme) {
        this.entityName = entityName;
        this.scheme = scheme;
    }

    public String getEntityName() {
        return entityName;
    }

    public SettleSchemeVO getScheme() {
        return scheme;
    }
}
