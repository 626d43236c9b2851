package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Interceptor classes bound by name. The engine creates one instance of a bound class (with its
 * no-argument constructor) the first time a method of a rule naming it is called.
 */
public class InterceptorClassRegistryBoot {

    private static final ConcurrentMap<String, Class<? extends AMethodInterceptor>> classes =
            new ConcurrentHashMap<String, Class<? extends AMethodInterceptor>>();

    private static final ConcurrentMap<String, AMethodInterceptor> instances =
            new ConcurrentHashMap<String, AMethodInterceptor>();

    public static void bindClass(String name, Class<? extends AMethodInterceptor> interceptorClass) {
        classes.put(name, interceptorClass);
        instances.remove(name);
    }

    /**
     * The instance of the class bound under name, created on the first call; null when none is
     * bound.
     */
    public static AMethodInterceptor getInterceptorInstance(String name) throws ReflectiveOperationException {
        AMethodInterceptor interceptor = instances.get(name);
        if (interceptor == null) {
            Class<? extends AMethodInterceptor> interceptorClass = classes.get(name);
            if (interceptorClass == null) {
                return null;
            }
            synchronized (instances) {
                interceptor = instances.get(name);
                if (interceptor == null) {
                    interceptor = interceptorClass.getDeclaredConstructor().newInstance();
                    instances.put(name, interceptor);
                }
            }
        }
        return interceptor;
    }
}
