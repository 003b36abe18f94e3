package kd.fi.arapcommon.service;

/**
 * 结算服务模板(各结算关系的结算服务由加载本模块的应用实现)
 */
public abstract class AbstractSettleTemplate {
}
