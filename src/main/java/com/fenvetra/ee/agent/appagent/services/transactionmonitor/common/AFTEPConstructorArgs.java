/*
 * Carries the TransactionMonitor into the interceptor constructor that takes it. As a singleton,
 * it hands every interceptor the same monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What an AFastTransactionExitPointInterceptor may be built with.
 */
@Singleton
public class AFTEPConstructorArgs {

    private final TransactionMonitor transactionMonitor;

    @Inject
    public AFTEPConstructorArgs(TransactionMonitor transactionMonitor) {
        this.transactionMonitor = transactionMonitor;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }
}
