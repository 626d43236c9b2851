package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

/**
 * The one transaction of an Undertow exchange, kept under the exchange in the transaction monitor's
 * weak identity map for as long as the exchange lives, ended or not, so that each handler and
 * thread that meets the exchange finds it.
 */
final class UndertowExchangeTransaction {

    final ITransactionContinuationInfo continuationInfo;

    /**
     * The request URI last seen for the exchange; a handler may change it, as when it shows an
     * error page.
     */
    volatile String uri;

    UndertowExchangeTransaction(ITransactionContinuationInfo continuationInfo, String uri) {
        this.continuationInfo = continuationInfo;
        this.uri = uri;
    }

    ICurrentTransactionContext getTransactionContext() {
        return continuationInfo.getTransactionContext();
    }

    /**
     * The exchange's transaction; null when it has none. The map has no plain lookup, so the entry
     * is taken out and put back.
     */
    static UndertowExchangeTransaction lookup(TransactionMonitor txMonitor, Object exchange) {
        Object tracked = txMonitor.removeObjectAcrossThreadsCorrelationInfo(exchange);
        if (tracked != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(exchange, tracked);
        }
        return tracked instanceof UndertowExchangeTransaction ? (UndertowExchangeTransaction) tracked : null;
    }
}
