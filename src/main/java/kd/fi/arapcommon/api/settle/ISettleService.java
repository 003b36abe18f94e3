package kd.fi.arapcommon.api.settle;

/**
 * 结算服务（应收、应付各结算关系的实现由加载本模块的应用提供）
 */
public interface ISettleService {
}
