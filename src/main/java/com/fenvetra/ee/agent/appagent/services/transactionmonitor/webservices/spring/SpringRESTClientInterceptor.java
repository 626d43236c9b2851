/*
 * Turns each outermost RestTemplate execute or doExecute call on a thread into one HTTP exit call,
 * and lets nested calls only supply its host. A per-instance ThreadLocal holds the exit call that
 * the outermost begin got from the parent class; a nested begin finds it, fills its host if still
 * unknown, and returns null so no second exit call is made. The end whose state is the stored
 * object clears the ThreadLocal before the parent finishes the exit call. Both propagation hooks
 * are empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The HTTP exit call of RestTemplate.execute and doExecute: a call through several of them on its
 * thread is one, the outermost's, with the host of the first URI argument (for a URI template, the
 * expanded one that doExecute gets). SpringRESTClientCorrelationInterceptor writes the header.
 */
@Singleton
public class SpringRESTClientInterceptor extends AHTTPCorrelationInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SpringRESTClientInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringRESTClientInterceptor";
    private static final String DESCRIPTION = "exit.http.SpringRESTClientInterceptor";

    /**
     * Set only by an outermost begin, removed only by the end carrying that same object, so nested
     * ends leave it in place.
     */
    private final ThreadLocal<HTTPCurrentExitCall> callInProgress = new ThreadLocal<HTTPCurrentExitCall>();

    @Inject
    public SpringRESTClientInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber) {
        super(sensitiveDataScrubber);
        // txMonitor is the parent's field, filled here from the constructor arguments.
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The host is read from paramValues[0], so the parameters must reach onMethodBegin.
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        HTTPCurrentExitCall outer = callInProgress.get();
        if (outer != null) {
            // E.g. execute with a String template gives the outer call no host; the nested
            // doExecute then gets the expanded URI and supplies it.
            if (outer.getHttpHost() == null) {
                outer.setHttpHost(getHostAndPortInfo(invokedObject, className, methodName, paramValues));
            }
            // Null state: the nested call makes no exit call of its own, and its end leaves the
            // ThreadLocal alone.
            return null;
        }
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Only an HTTPCurrentExitCall is remembered; any other state leaves the thread without an
        // outer call, so the next call starts afresh.
        if (state instanceof HTTPCurrentExitCall) {
            callInProgress.set((HTTPCurrentExitCall) state);
        }
        return state;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // The identity check lets only the outer call's end clear the slot; clearing before the
        // parent's end frees it even if that end throws.
        if (state != null && state == callInProgress.get()) {
            callInProgress.remove();
        }
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        return paramValues[0] instanceof URI ? HttpHostUtil.httpHostConstructor((URI) paramValues[0]) : null;
    }

    /**
     * Empty: this interceptor adds no transaction context to the request.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
