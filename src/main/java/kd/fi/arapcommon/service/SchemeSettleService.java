package kd.fi.arapcommon.service;

/**
 * 按结算方案结算的服务
 */
public abstract class SchemeSettleService extends AbstractSettleTemplate {
}
