package kd.fi.arapcommon.excecontrol;

/**
 * 事中监控：执行控制调用的检查服务，参数按位置约定；检查不通过时抛出业务异常
 *
 * @param <V> 实现方的结果类型
 */
public interface IExecCtrlService<V> {

    <T> T execute(Object... params);
}
