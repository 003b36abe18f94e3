/*
 * Creates a new instance on each call through the class's no-argument constructor. Any reflective
 * failure is rethrown as a KDException.
 */
package kd.fi.arapcommon.dev;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 服务实例工厂：每次调用创建一个新实例(实例带有各自的运行参数)
 */
public class BeanFactory {

    public static <T> T getBean(Class<T> beanClass) {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.systemError, e.getMessage());
        }
    }
}
