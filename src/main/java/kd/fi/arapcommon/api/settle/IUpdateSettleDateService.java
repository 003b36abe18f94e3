package kd.fi.arapcommon.api.settle;

/**
 * 结算日期更新服务
 */
public interface IUpdateSettleDateService {
}
