/*
 * Ends an Undertow exchange's business transaction when the exchange's response conduit is
 * created, which may happen on a thread other than the one that started it. The end hook looks the
 * exchange up in the monitor's cross-thread map. It skips exchanges that have no mapped
 * transaction and transactions that have already ended. Otherwise it ends the transaction, either
 * where it is already current or after continuing it on this thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On HttpTransferEncoding.createSinkConduit(HttpServerExchange), a static method called once the
 * response of an exchange starts to be written: ends the exchange's transaction, on whichever
 * thread writes it.
 */
@Singleton
public class UndertowAsyncEntryCompletionInterceptor extends AFastTrackedMethodInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryCompletionInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.UndertowAsyncEntryCompletionInterceptor";
    private static final String DESCRIPTION = "entry.http.undertow.Completion";

    private final TransactionMonitor txMonitor;

    @Inject
    public UndertowAsyncEntryCompletionInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // Nothing is done before the call; all the work happens in the end hook, once the conduit
        // exists.
        return null;
    }

    /**
     * The transaction is ended where it is current; a thread running another one leaves it be.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // The exchange is the first argument; without one there is nothing to look up.
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return;
        }
        UndertowExchangeTransaction tracked = UndertowExchangeTransaction.lookup(txMonitor, paramValues[0]);
        if (tracked == null) {
            return;
        }
        ICurrentTransactionContext ctc = tracked.getTransactionContext();
        // The entry stays mapped after the transaction ends, so a later call for the same exchange
        // would find it again; this check keeps it from being ended twice.
        if (ctc.isTransactionEnded()) {
            return;
        }
        // When the transaction is already current, no continue is attempted. Otherwise it is ended
        // only if continuing it on this thread succeeded.
        if (txMonitor.getCurrentTransaction() == ctc || txMonitor.continueTransaction(tracked.continuationInfo)) {
            txMonitor.endTransaction(thrownException);
        }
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
