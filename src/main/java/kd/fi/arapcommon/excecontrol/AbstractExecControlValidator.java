package kd.fi.arapcommon.excecontrol;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 事中监控校验器基类：执行控制在操作前按平台校验器的方式运行它(传入单据、实体标识和操作标识，
 * 调用validate，有错误信息的单据不允许执行操作)
 */
public abstract class AbstractExecControlValidator extends AbstractValidator {
}
