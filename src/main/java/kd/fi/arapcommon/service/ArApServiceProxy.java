/*
 * Builds a JDK dynamic proxy over every interface found on the target's class chain and forwards
 * each call to the target. Failures are logged under the service name, and the target's own
 * exception is rethrown.
 */
package kd.fi.arapcommon.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 服务代理：实现服务实例的全部接口，调用转给实例；实例抛出的异常原样抛出
 */
public class ArApServiceProxy {

    private static final Log logger = LogFactory.getLog(ArApServiceProxy.class);

    private final Object target;
    private final String serviceName;

    public ArApServiceProxy(Object target, String serviceName) {
        this.target = target;
        this.serviceName = serviceName;
    }

    public Object createObj() {
        Set<Class<?>> interfaces = new LinkedHashSet<>();
        // Walks up the superclasses, since getInterfaces lists only the interfaces a class
        // declares directly.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        // The proxy uses the target's class loader so that its interfaces resolve.
        return Proxy.newProxyInstance(target.getClass().getClassLoader(), interfaces.toArray(new Class<?>[0]),
                (proxy, method, args) -> {
                    try {
                        return method.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        logger.error(serviceName + "." + method.getName() + " failed", e.getCause());
                        throw e.getCause();
                    }
                });
    }
}
