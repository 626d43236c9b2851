/*
 * Forwards the begin and end of each tracked call to the SpringWSInterceptorPost2dot0 instance
 * held by the boot registry, so that interceptor's logic also serves this hook. Without a bound
 * instance both methods do nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;

/**
 * The entry point at an endpoint adapter's invokeInternal(MessageContext, MethodEndpoint): what the
 * bound SpringWSInterceptorPost2dot0 does.
 */
public class SpringWSInterceptor extends AMethodInterceptor {

    /**
     * Looked up once, when this object is built: if nothing is bound by then the field stays null
     * and every call does nothing, even after a later binding.
     */
    private final AMethodInterceptor delegate =
            FastInterceptorClassRegistryBoot.getFastInterceptorInstance(SpringWSInterceptorPost2dot0.class.getName());

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The delegate's state is returned unchanged so that its own end receives it back.
        return delegate == null ? null
                : delegate.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (delegate != null) {
            delegate.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException,
                    returnValue, transformationId);
        }
    }
}
