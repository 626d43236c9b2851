/*
 * Marks the start of an async exit on the thread that makes the call. It asks the subclass for a
 * payload only when a transaction is current. A non-null payload gets new correlation info for
 * that transaction, which AsyncExitPointUtil stores, and the start is logged at debug level. The
 * begin returns no state and the end does nothing, so all tracking happens before the call runs.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Starts an async exit in a transaction: as the method begins, keeps its correlation info under
 * the call's payload, the object the completing thread meets (AAsyncExitPointEndInterceptor).
 */
public abstract class AAsyncExitPointStartInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.AAsyncExitPointStartInterceptor");

    /**
     * Read for the current transaction, and passed to AsyncExitPointUtil when the correlation info
     * is stored.
     */
    protected final TransactionMonitor txMonitor;

    protected AAsyncExitPointStartInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    protected abstract TransactionExitPointType getExitPointType();

    /**
     * Null leaves the call untracked.
     */
    protected abstract Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues);

    /**
     * What the call goes to, for the log.
     */
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        // Gives no target by default, so the log shows null unless a subclass says where the call
        // goes.
        return null;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        // The return value is still null at begin. With no current transaction the subclass is
        // never asked, so nothing is stored.
        Object payload = ctc == null ? null : getPayload(invokedObject, null, paramValues);
        if (payload != null) {
            AsyncExitPointUtil.startAsyncExit(txMonitor, payload, new AsyncExitCorrelationInfo(ctc));
            logger.debugParams("Async {} exit to {} started in {}", getExitPointType(),
                    getContext(invokedObject, paramValues, null), ctc);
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
        // getPayload and getContext read the arguments, so the arguments must be given at begin.
        return true;
    }
}
