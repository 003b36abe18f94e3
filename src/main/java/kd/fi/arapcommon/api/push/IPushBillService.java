package kd.fi.arapcommon.api.push;

/**
 * 推单服务（下推、结转、调整、冲销等）
 */
public interface IPushBillService {
}
