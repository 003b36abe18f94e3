package kd.fi.arapcommon.api.verify;

import java.util.Set;

import kd.fi.arapcommon.api.param.SettleResult;

/**
 * 核销服务：主方单据与辅方单据核销，生成核销记录
 */
public interface IVerifyService {

    /**
     * 按BOTP关联关系匹配主辅方分录核销
     */
    SettleResult verifyByBotp(Set<Long> mainIds, Set<Long> asstIds);

    /**
     * 按核心单据号、核心单据行号匹配主辅方分录核销
     */
    SettleResult verifyByCore(Set<Long> mainIds, Set<Long> asstIds);
}
