/*
 * Bundles the TransactionMonitor and TraceContextConfiguration into one injected singleton, so
 * entry point interceptors take a single constructor argument and read both values through
 * getters.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What every transaction entry point interceptor is built with.
 */
@Singleton
public class ATEPConstructorArgs {

    private final TransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    /**
     * Both references are fixed at construction, so the getters return the same objects for the
     * singleton's whole lifetime.
     */
    @Inject
    public ATEPConstructorArgs(TransactionMonitor transactionMonitor, TraceContextConfiguration traceContextConfiguration) {
        this.transactionMonitor = transactionMonitor;
        this.traceContextConfiguration = traceContextConfiguration;
    }

    public TransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    public TraceContextConfiguration getTraceContextConfiguration() {
        return traceContextConfiguration;
    }
}
