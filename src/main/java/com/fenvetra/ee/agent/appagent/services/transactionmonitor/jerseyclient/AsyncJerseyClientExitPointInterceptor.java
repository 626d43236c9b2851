/*
 * Handles the exit side of an async Jersey client request on the thread that submits it. At method
 * begin it asks the registrar for the exit point's id and, when there is none, drops the
 * correlation info this thread started, before handing over to the base class. The hooks
 * overridden here find the host from the request, write the correlation header (the caller chain
 * plus this tier) and the traceparent and tracestate headers into that request, and build the
 * snapshot. Each snapshot is marked Async=true and linked to the correlation info begun on this
 * thread in the same transaction, and the thread's record of the started exit is cleared.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * An async Jersey client request (ClientRuntime.submit or createRunnableForAsyncProcessing) as an
 * HTTP exit: counted as it starts, its request given the correlation and trace headers; its time
 * and error are reported where it completes (AsyncJerseyClientExitEndInterceptor).
 */
public class AsyncJerseyClientExitPointInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Builds the correlation header value from the transaction context and the caller chain.
     */
    private final TxCorrelator txCorrelator;
    /**
     * Asked twice per call, at method begin and when the header is built; its null answer at begin
     * is what drops this thread's started correlation info.
     */
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * The same registration info the end interceptor reports under, so both sides use one exit
     * point.
     */
    private final ADDRegistrationInfo jerseyADDRegInfo;
    private final JerseyClientReflector reflector;

    public AsyncJerseyClientExitPointInterceptor(AFTEPConstructorArgs args, SensitiveDataScrubber sensitiveDataScrubber,
                                                 TxCorrelator txCorrelator, AsyncExitADDRegistrar asyncExitADDRegistrar,
                                                 AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                                 JerseyClientReflector reflector) {
        super(sensitiveDataScrubber);
        // txMonitor is inherited and set here; every AsyncExitPointUtil call in this class is
        // handed it to look up or remove correlation info.
        this.txMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.jerseyADDRegInfo = asyncExitADDRegInfoRegistry.getJerseyAddRegInfo();
        this.reflector = reflector;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Runs before super so that, while the exit point has no id, the thread's started record
        // and the tracked info are removed before the exit goes on; with an id, or nothing started
        // on this thread, nothing changes.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(
                asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jerseyADDRegInfo), txMonitor);
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        // The host is read from the same request object the headers are written to.
        return reflector.getHttpHostInfoFromRequestInfo(reflector.getRequestContext(paramValues));
    }

    @Override
    protected boolean isAsync() {
        // Reports this exit to the base class as async, its completion handled by the end
        // interceptor.
        return true;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // Required because every hook here reads the request from paramValues.
        return true;
    }

    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
        // The id is fetched again but the caller chain does not use it: the chain is the
        // transaction's callers plus this tier, so callers [A, B] give [A, B, this tier].
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(jerseyADDRegInfo);
        reflector.addCorrelationHeader(reflector.getRequestContext(paramValues), txCorrelator.getCorrelationHeader(context,
                AsyncExitPointUtil.getCallerChainWithAddId(txMonitor, addId, context)));
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        Object request = reflector.getRequestContext(paramValues);
        // traceparent is always written; tracestate only when the context has one, so a null value
        // is never set as a header.
        reflector.addTraceparentHeader(request, traceContext.getTraceparent());
        if (traceContext.getTracestate() != null) {
            reflector.addTracestateHeader(request, traceContext.getTracestate());
        }
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel) {
        // The base snapshot is built first and then given Async=true; the thread's started record
        // is cleared even when the snapshot is null, and the info is linked only if it was started
        // in this same transaction context.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(super.populateSnapshot(invokedObject, className,
                methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker,
                currentExitCall, isDBCall, timeTaken, errorObject, logLevel), txMonitor, context);
    }

    @Override
    public String getName() {
        return "com.fenvetra.AsyncJerseyClientExitPointInterceptor";
    }

    @Override
    public String getDescription() {
        return "exit.http.AsyncJerseyClientExitPointInterceptor";
    }

    @Override
    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes it.
        return FastInterceptorClassRegistry.Id.AsyncJerseyClientExitPointInterceptor.ordinal();
    }
}
