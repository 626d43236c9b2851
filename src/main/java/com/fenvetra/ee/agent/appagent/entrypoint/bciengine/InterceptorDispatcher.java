/*
 * Sits between instrumented methods and their interceptors: onMethodBegin asks the shared
 * TransformationRuleEngine for the interceptor active for a transformation id, runs its begin
 * callback and returns an Invocation that carries that interceptor and its state. The instrumented
 * method hands that object back to onMethodEnd, which calls the end callback on the same
 * interceptor with the same state. A per-thread depth counter is raised around every callback, so
 * any instrumented method reached from inside a callback on that thread is passed through
 * untouched.
 */
package com.fenvetra.ee.agent.appagent.entrypoint.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationRuleEngine;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * What the instrumented methods call. Nothing thrown by an interceptor or the engine leaves these
 * methods, and calls made by an interceptor while its callback runs are not intercepted.
 */
public final class InterceptorDispatcher {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bciengine.InterceptorDispatcher");

    private static final TransformationRuleEngine transformationRuleEngine = new TransformationRuleEngine();

    /**
     * One counter per thread, kept in a one-element array so it can be raised and lowered in place
     * without calling set; a value above 0 means a callback of this thread is running now.
     */
    private static final ThreadLocal<int[]> callbackDepth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    /**
     * The interceptor that began and the state its begin callback returned.
     */
    private static final class Invocation {
        private final AMethodInterceptor interceptor;
        private final Object state;

        private Invocation(AMethodInterceptor interceptor, Object state) {
            this.interceptor = interceptor;
            this.state = state;
        }
    }

    private InterceptorDispatcher() {
    }

    /**
     * The one engine of transformation ids, shared by every BCI engine service.
     */
    public static TransformationRuleEngine getTransformationRuleEngine() {
        return transformationRuleEngine;
    }

    /**
     * Returns what onMethodEnd needs, or null when no interceptor began.
     */
    public static Object onMethodBegin(int transformationId, Object invokedObject, String className,
                                       String methodName, Object[] paramValues) {
        int[] depth = callbackDepth.get();
        // Re-entry from inside a callback on this thread: returning null here also makes the
        // matching onMethodEnd return at once, so neither half of the nested call is tracked.
        if (depth[0] > 0) {
            return null;
        }
        depth[0]++;
        try {
            AMethodInterceptor interceptor = transformationRuleEngine.getActiveInterceptor(transformationId);
            if (interceptor == null) {
                return null;
            }
            // A fast interceptor may decline the arguments at begin; its begin callback then gets
            // null, while onMethodEnd still hands it the real paramValues.
            Object[] beginParams = paramValues;
            if (interceptor instanceof AFastTrackedMethodInterceptor
                    && !((AFastTrackedMethodInterceptor) interceptor).shouldPassParamsToOnMethodBegin()) {
                beginParams = null;
            }
            Object state = interceptor.onMethodBeginTracked(invokedObject, className, methodName, beginParams,
                    transformationId);
            // Wrapping the result lets onMethodEnd tell a begun call from null, and a begin
            // callback that returns null state still gets its end callback.
            return new Invocation(interceptor, state);
        } catch (Throwable t) {
            logger.error("Interceptor failed at the begin of " + className + "." + methodName, t);
            return null;
        } finally {
            // Lowered in finally so a throwing callback cannot leave the counter above 0, which
            // would silence every later instrumented call on this thread.
            depth[0]--;
        }
    }

    public static void onMethodEnd(Object invocation, int transformationId, Object invokedObject, String className,
                                   String methodName, Object[] paramValues, Throwable thrownException,
                                   Object returnValue) {
        if (!(invocation instanceof Invocation)) {
            return;
        }
        int[] depth = callbackDepth.get();
        // No depth check is needed here: an Invocation only comes from onMethodBegin, which never
        // returns one while a callback runs, and the counter is raised so calls the end callback
        // makes are skipped.
        depth[0]++;
        try {
            Invocation begun = (Invocation) invocation;
            begun.interceptor.onMethodEndTracked(begun.state, invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, transformationId);
        } catch (Throwable t) {
            logger.error("Interceptor failed at the end of " + className + "." + methodName, t);
        } finally {
            depth[0]--;
        }
    }
}
