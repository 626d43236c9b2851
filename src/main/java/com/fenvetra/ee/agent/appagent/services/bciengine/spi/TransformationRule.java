/*
 * Pairs a class and method filter with an interceptor class, plus a context object that can be
 * swapped at any time. The rule has no equals, so TransformationRuleEngine and BCIEngineService
 * tell rules apart by identity. The same filter and interceptor in two rule objects give separate
 * ids.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;

/**
 * Instruments the methods its filter selects with its interceptor class. The optional context is
 * what that interceptor needs to know about this rule; it reaches the interceptor through the
 * transformation id (TransformationInfo.getTransformationRule()).
 */
public class TransformationRule {

    private final ClassMethodFilter classMethodFilter;
    private final Class<? extends AMethodInterceptor> interceptorClass;
    /**
     * Volatile, so a context set on one thread is seen by the interceptor threads that read it
     * through TransformationInfo.
     */
    private volatile Object transformationRuleContext;

    public TransformationRule(ClassMethodFilter classMethodFilter, Class<? extends AMethodInterceptor> interceptorClass) {
        // Without a context, getTransformationRuleContext returns null until it is set.
        this(classMethodFilter, interceptorClass, null);
    }

    public TransformationRule(ClassMethodFilter classMethodFilter, Class<? extends AMethodInterceptor> interceptorClass,
                              Object transformationRuleContext) {
        this.classMethodFilter = classMethodFilter;
        this.interceptorClass = interceptorClass;
        this.transformationRuleContext = transformationRuleContext;
    }

    public ClassMethodFilter getClassMethodFilter() {
        return classMethodFilter;
    }

    public Class<? extends AMethodInterceptor> getInterceptorClass() {
        return interceptorClass;
    }

    public Object getTransformationRuleContext() {
        return transformationRuleContext;
    }

    public void setTransformationRuleContext(Object transformationRuleContext) {
        this.transformationRuleContext = transformationRuleContext;
    }

    @Override
    public String toString() {
        // For example, "MatchClassNameFilter[...] -> com.example.Timer", with the filter's own
        // toString before the arrow.
        return classMethodFilter + " -> " + interceptorClass.getName();
    }
}
