package kd.fi.arapcommon.service.settle.settlerecord;

/**
 * RPA方案结算：按普通结算的顺序规则构造，匹配规则由方案的RPA标识取RPA方案匹配器
 */
public class RPAOrdinalSettleRecordBuilder extends OrdinalSettleRecordBuilder {
}
