package kd.fi.arapcommon.service.writeback;

/**
 * 财务应收/应付单分录反写器工厂：按单据实体返回明细分录、计划分录的锁定或结算反写器
 */
public class WriteBackerFactory {
}
