package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

/**
 * An interceptor that a transformation rule attaches to the methods it selects. The begin
 * callback runs before the method's body; what it returns is handed to the end callback, which
 * runs when the method returns or throws. transformationId names the instrumented method
 * (TransformationRuleEngine.getTransformationInfo).
 */
public abstract class AMethodInterceptor {

    public abstract Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, int transformationId);

    public abstract void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                            Object[] paramValues, Throwable thrownException, Object returnValue,
                                            int transformationId);
}
