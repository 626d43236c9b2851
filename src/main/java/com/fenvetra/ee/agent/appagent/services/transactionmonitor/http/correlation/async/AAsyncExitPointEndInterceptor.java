/*
 * Closes an async exit on the thread that gets its result. All the work happens inside
 * onMethodBeginTracked, so onMethodEndTracked is left empty. It finds the correlation info stored
 * under the payload and continues that info's transaction on this thread. It then runs the base
 * interceptor's begin and end back to back, with the first Throwable argument as the error. A
 * ThreadLocal hands the started snapshot exit call to populateSnapshot, which updates that exit
 * call in place. Both the ThreadLocal and any transaction this call continued are cleared in a
 * finally block.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * Ends an async exit where its result arrives, all as the method taking the result begins: with
 * the transaction of the correlation info under the payload current, the call's time (from its
 * start) and error go to its backend and to the snapshot's exit call of its start (a call without
 * one gets its own). It was counted where it started. Until the controller has given its exit
 * point an id, it is not correlated and ends in the thread's own transaction, if any.
 */
public abstract class AAsyncExitPointEndInterceptor extends AFastTransactionExitPointInterceptor {

    private final AsyncExitADDRegistrar exitADDRegistrar;
    /**
     * Set only while the base begin and end run in onMethodBeginTracked, and removed in finally,
     * so a later call on a pooled thread never sees a stale snapshot exit call.
     */
    private final ThreadLocal<SnapshotExitCall> startedSnapshotExitCall = new ThreadLocal<SnapshotExitCall>();

    protected AAsyncExitPointEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                            SensitiveDataScrubber sensitiveDataScrubber) {
        super(args);
        this.exitADDRegistrar = exitADDRegistrar;
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    protected abstract ADDRegistrationInfo getADDRegistrationInfo(int transformationId);

    protected abstract Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue,
                                         int transformationId);

    protected abstract String getSnapshotDetailString(CurrentExitCall currentExitCall);

    /**
     * The failure the result reports: its first Throwable argument.
     */
    protected Throwable getError(Object[] paramValues) {
        // Needs the arguments to be given, which shouldPassParamsToOnMethodBegin asks for; a
        // result with no Throwable argument counts as a success.
        for (Object value : paramValues) {
            if (value instanceof Throwable) {
                return (Throwable) value;
            }
        }
        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        Object payload = getPayload(invokedObject, paramValues, null, transformationId);
        // This lookup also queues the exit point for registration. While the exit point has no id,
        // the payload's correlation info is dropped, so the lookup below finds none.
        if (exitADDRegistrar.getRegisteredIdOrQueueForRegistration(getADDRegistrationInfo(transformationId)) == null) {
            txMonitor.removeAsyncExitCorrelationInfo(payload);
        }
        AsyncExitCorrelationInfo info = txMonitor.lookupAsyncExitCorrelationInfo(payload);
        // Only a transaction that this call actually continued is removed again in finally; a
        // transaction that was already current is left to its owner.
        boolean continued = info != null && txMonitor.continueTransaction(info);
        try {
            // Records the call when it is uncorrelated or when its transaction is now current. If
            // continuing failed and another transaction is current, nothing is recorded, so the
            // call's time never lands in the wrong transaction.
            if (info == null || txMonitor.getCurrentTransaction() == info.getTransactionContext()) {
                startedSnapshotExitCall.set(info == null ? null : info.getSnapshotExitCall());
                Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                // Ending here, with a null return value and the error taken from the arguments, is
                // how the result's failure reaches the backend and the snapshot.
                super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, getError(paramValues),
                        null, transformationId);
            }
        } finally {
            startedSnapshotExitCall.remove();
            if (continued) {
                txMonitor.removeTransaction();
            }
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // getPayload and getError read the arguments, so the arguments must be given at begin.
        return true;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return false;
    }

    @Override
    protected boolean isMetricsReporter() {
        // Not a metrics reporter, so the call is not counted a second time; its start already
        // counted it.
        return false;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // Still reports response time and errors, which only the ending side can know.
        return true;
    }

    /**
     * Nothing is sent onward from here: the request has already gone out, so there is no outgoing
     * call to carry a transaction or trace context.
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
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        exitCallDetail.setDetailString(getSnapshotDetailString(currentExitCall));
    }

    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel) {
        SnapshotExitCall started = startedSnapshotExitCall.get();
        // With no started snapshot exit call, as for an uncorrelated call, the base class builds a
        // new one.
        if (started == null) {
            return super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        }
        // Fills in the started exit call's time and error, then returns null rather than a second
        // exit call for the same request.
        started.setTimeTakenInMillis(timeTaken);
        if (errorObject != null) {
            started.setErrorDetails(errorObject.toString());
        }
        return null;
    }
}
