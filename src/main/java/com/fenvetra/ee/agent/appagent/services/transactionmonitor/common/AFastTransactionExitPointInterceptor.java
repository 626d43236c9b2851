/*
 * Runs the shared lifecycle of an intercepted exit call and leaves the details to subclass
 * template methods. The begin callback's return value is the state the end callback expects, and
 * the end callback does nothing unless that state is a CurrentExitCall. Hook methods choose
 * whether backend resolution and header propagation happen at begin or end, and resolution is
 * retried at end whenever no info is set. After reporting to the monitor, a snapshot entry is
 * built only when the transaction's snapshot is enabled and a backend was resolved.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;

/**
 * Base of the exit point interceptors. Inside a business transaction the begin callback creates
 * the exit call (createCurrentExitCall), resolves its backend when isHostResolverOnMethodBegin and
 * writes the correlation and trace headers when isTransactionCorrelationOnMethodBegin; the end
 * callback does what is left at the end, then reports the call to the backend's metrics
 * (isMetricsReporter: the call; isResponseTimeAndErrorReporter: its time and error) and to the
 * transaction's snapshot. An asynchronous exit (isAsync) is only started here: by default its time
 * and error are reported where it completes.
 *
 * txMonitor and sensitiveDataScrubber are injected into the fields (MembersInjector) or set by a
 * subclass's constructor.
 */
public abstract class AFastTransactionExitPointInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.AFastTransactionExitPointInterceptor");

    @Inject
    protected TransactionMonitor txMonitor;

    @Inject
    protected SensitiveDataScrubber sensitiveDataScrubber;

    /**
     * Leaves txMonitor to field injection. It must be set before the first callback, because both
     * callbacks dereference it.
     */
    protected AFastTransactionExitPointInterceptor() {
    }

    /**
     * Sets only txMonitor; sensitiveDataScrubber stays null unless it is injected.
     */
    protected AFastTransactionExitPointInterceptor(AFTEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        IBTContext btContext = txMonitor.getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        // Outside a business transaction, begin returns null, which fails the end callback's
        // instanceof test, so nothing is tracked.
        if (ctc == null) {
            return null;
        }
        CurrentExitCall exitCall = createCurrentExitCall(btContext, this, invokedObject, className, methodName,
                paramValues, transformationId);
        // A subclass's createCurrentExitCall returning null opts out in the same way.
        if (exitCall == null) {
            return null;
        }
        // With the default false, no info is set yet, so the end callback resolves the backend,
        // and the resolver there also sees the thrown exception and return value.
        if (isHostResolverOnMethodBegin(exitCall)) {
            // The exception and return value are null because the intercepted call has not run
            // yet.
            resolveBackend(exitCall, invokedObject, className, methodName, paramValues, null, null, ctc);
        }
        // By default, correlation headers are written here, before the intercepted call proceeds.
        if (isTransactionCorrelationOnMethodBegin(transformationId)) {
            propagate(btContext, ctc, invokedObject, className, methodName, paramValues, null, null, transformationId);
        }
        return exitCall;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Covers both the null that begin returns when it tracks nothing and any unrelated state.
        if (!(state instanceof CurrentExitCall)) {
            return;
        }
        CurrentExitCall exitCall = (CurrentExitCall) state;
        IBTContext btContext = txMonitor.getBTContext();
        // The transaction recorded on the exit call wins over the thread's current transaction,
        // when one is recorded.
        ICurrentTransactionContext ctc = exitCall.getTransactionContext() != null
                ? exitCall.getTransactionContext() : btContext.getCurrentTransaction();
        if (ctc == null) {
            return;
        }
        // Default false. A subclass turns it on when propagation needs the thrown exception or
        // return value, which this path supplies.
        if (isTransactionCorrelationOnMethodEnd(transformationId)) {
            propagate(btContext, ctc, invokedObject, className, methodName, paramValues, thrownException, returnValue,
                    transformationId);
        }
        // Resolves here when begin did not, or when begin's resolver produced null info. A second
        // null leaves the call without info.
        if (exitCall.getExitCallInfo() == null) {
            resolveBackend(exitCall, invokedObject, className, methodName, paramValues, thrownException, returnValue, ctc);
        }
        // When this is false (by default, for an async call), endExitCall is not called here, so
        // the call's timing is left open.
        boolean reportsTime = isResponseTimeAndErrorReporter();
        if (reportsTime) {
            exitCall.endExitCall();
        }
        // Called whatever the resolution outcome. The flags say whether to count the call, whether
        // time and error were recorded, and whether an exception ended it.
        txMonitor.reportExitCall(exitCall, isMetricsReporter(), reportsTime, thrownException != null);
        // An unnamed call is still reported to the monitor but gets no snapshot entry.
        if (ctc.isSnapshotEnabled() && exitCall.getExitCallInfo() != null) {
            // The log level passed on is WARN when there is an error object and DEBUG otherwise.
            IErrorObject errorObject = ErrorObjectFactory.getErrorObject(thrownException);
            TransactionExitPointType type = getExitPointType();
            // Both JDBC and DB count as database calls. The base populateSnapshot does not read
            // the flag, so only overrides use it.
            boolean isDBCall = type == TransactionExitPointType.JDBC || type == TransactionExitPointType.DB;
            SnapshotExitCall snapshotExitCall = populateSnapshot(invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, ctc, btContext.getCurrentRequestContext(), ctc, exitCall, isDBCall,
                    exitCall.getElapsedTime(), errorObject, errorObject == null ? ADLevel.DEBUG : ADLevel.WARN);
            // The same transaction context is passed both as the context and as the exit call
            // tracker.
            ctc.getSnapshot().addExitCall(snapshotExitCall);
        }
    }

    private void resolveBackend(CurrentExitCall exitCall, Object invokedObject, String className, String methodName,
                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                IRequestDataStore context) {
        // The transaction context serves as the request data store the resolver may consult.
        IFastBackendResolver resolver = getBackendResolver(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, exitCall);
        // With a null resolver, setExitCallInfo is not called, so the exit call keeps whatever
        // info it already had.
        if (resolver != null) {
            exitCall.setExitCallInfo(resolver.resolveBackend(invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, exitCall));
        }
    }

    private void propagate(IBTContext btContext, ICurrentTransactionContext ctc, Object invokedObject, String className,
                           String methodName, Object[] paramValues, Throwable thrownException, Object returnValue,
                           int transformationId) {
        // When the BT context says not to propagate, neither correlation nor trace headers are
        // written.
        if (btContext.isDoNotPropagate()) {
            return;
        }
        propagateTransactionContext(invokedObject, className, methodName, paramValues, thrownException, returnValue,
                ctc, transformationId);
        TraceContext traceContext = btContext.getTraceContext();
        // Trace headers need both a trace context and propagation enabled in the monitor's
        // configuration. Each pass calls newChild, so propagating at both begin and end creates
        // two children.
        if (traceContext != null && txMonitor.getTraceContextConfiguration().isPropagationEnabled()) {
            propagateTraceContext(invokedObject, paramValues, thrownException, returnValue, traceContext.newChild());
        }
    }

    /**
     * The exit call; null to leave this call untracked.
     */
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // By default, every call inside a transaction is tracked.
        return new CurrentExitCall(btContext, interceptor);
    }

    /**
     * Names the call's backend; null leaves it unnamed (and unreported).
     */
    protected abstract IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                               Object[] paramValues, Throwable thrownException,
                                                               Object returnValue, IRequestDataStore context,
                                                               CurrentExitCall exitCall);

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Writes the correlation header (TxCorrelator) into the outgoing call.
     */
    protected abstract void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                                        Object[] paramValues, Throwable thrownException,
                                                        Object returnValue, ICurrentTransactionContext context,
                                                        int transformationId);

    /**
     * Writes traceparent and tracestate of the given context (the call's own, a child of the
     * transaction's) into the outgoing call; called when trace propagation is on.
     */
    protected abstract void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                                  Object returnValue, TraceContext traceContext);

    /**
     * Overriding this to true also turns off end-time reporting, unless
     * isResponseTimeAndErrorReporter is overridden too.
     */
    protected boolean isAsync() {
        return false;
    }

    /**
     * Whether the end callback reports the call's time and error; by default when the call is not
     * asynchronous.
     */
    protected boolean isResponseTimeAndErrorReporter() {
        return !isAsync();
    }

    /**
     * Whether the end callback counts the call.
     */
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Whether the backend is resolved in the begin callback, before the call; otherwise at its end.
     */
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        return false;
    }

    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        return true;
    }

    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    /**
     * Fills in what was sent: the detail string and properties of the snapshot's exit call.
     */
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // The base copies only the exit call's detail string; overrides add properties or scrubbed
        // details.
        exitCallDetail.setDetailString(currentExitCall.getDetailString());
    }

    /**
     * The exit call as the transaction's snapshot shows it: type, backend, details, time and error.
     */
    protected SnapshotExitCall populateSnapshot(Object invokedObject, String className, String methodName,
                                                Object[] paramValues, Throwable thrownException, Object returnValue,
                                                ICurrentTransactionContext context, ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker, CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken, IErrorObject errorObject,
                                                ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = new SnapshotExitCall();
        // The enum constant's name() becomes the type string, for example "JDBC".
        snapshotExitCall.setExitPointType(getExitPointType().name());
        // The null check lets overrides call this for a call without info; the backend name then
        // stays unset.
        if (currentExitCall.getExitCallInfo() != null) {
            snapshotExitCall.setBackendName(currentExitCall.getExitCallInfo().getDisplayName());
        }
        addBackendCallDetailsForSnapshot(currentExitCall, invokedObject, className, methodName, paramValues,
                thrownException, returnValue, snapshotExitCall);
        // From the end callback this is exitCall.getElapsedTime(), as an int.
        snapshotExitCall.setTimeTakenInMillis(timeTaken);
        if (errorObject != null) {
            snapshotExitCall.setErrorDetails(errorObject.toString());
        }
        // Logs only when there is an error and the logger is enabled at the given level. WARN or
        // above goes to warn and anything lower to debug. From the end callback the level is
        // always WARN when there is an error.
        if (errorObject != null && logger.isEnabled(logLevel)) {
            String line = "Exit call to " + snapshotExitCall.getBackendName() + " in " + context + " failed: " + errorObject;
            if (logLevel.isAtLeast(ADLevel.WARN)) {
                logger.warn(line);
            } else {
                logger.debug(line);
            }
        }
        return snapshotExitCall;
    }
}
