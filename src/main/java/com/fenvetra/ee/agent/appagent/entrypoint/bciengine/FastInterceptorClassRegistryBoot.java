package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The bound instances of the fast interceptors, by class name. A rule naming such a class calls
 * the instance bound last.
 */
public class FastInterceptorClassRegistryBoot {

    private static final ConcurrentMap<String, AFastTrackedMethodInterceptor> instances =
            new ConcurrentHashMap<String, AFastTrackedMethodInterceptor>();

    public static void bindFastInterceptorInstance(AFastTrackedMethodInterceptor interceptor) {
        instances.put(interceptor.getClass().getName(), interceptor);
    }

    public static AFastTrackedMethodInterceptor getFastInterceptorInstance(String className) {
        return instances.get(className);
    }
}
