package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;

/**
 * An interceptor whose one instance is built by the component and bound with
 * FastInterceptorClassRegistryBoot.bindFastInterceptorInstance.
 */
public abstract class AFastTrackedMethodInterceptor extends AMethodInterceptor {

    public abstract String getName();

    public abstract String getDescription();

    /**
     * The ordinal of the interceptor's FastInterceptorClassRegistry.Id constant.
     */
    public abstract int getInterceptorId();

    /**
     * The begin callback gets the method's arguments only when this is true; otherwise null. The
     * end callback always gets them.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }
}
