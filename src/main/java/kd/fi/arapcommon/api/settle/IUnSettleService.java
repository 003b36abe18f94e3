package kd.fi.arapcommon.api.settle;

/**
 * 反结算服务
 */
public interface IUnSettleService {
}
