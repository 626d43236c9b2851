/*
 * Carries an HTTP exit call's host beside the state its base class keeps. The call is tied to the
 * transaction monitor's business transaction context, or to none when no monitor is present.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * An HTTP exit call of the thread's current transaction, to its host (null while not known).
 */
public class HTTPCurrentExitCall extends CurrentExitCall {

    /**
     * Volatile, so a host filled in late by setHttpHost is seen by any thread that reads it
     * afterwards.
     */
    private volatile HTTPHost httpHost;

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, HTTPHost httpHost) {
        // Stamps the start with both the wall-clock time and the monotonic time, taken at
        // construction.
        this(interceptor, httpHost, System.currentTimeMillis(), System.nanoTime());
    }

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, HTTPHost httpHost, long startTimeInMS,
                               long startTimeInNS) {
        super(TransactionMonitoringService.getTransactionMonitor() == null ? null
                : TransactionMonitoringService.getTransactionMonitor().getBTContext(), interceptor, startTimeInMS, startTimeInNS);
        this.httpHost = httpHost;
    }

    public HTTPHost getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(HTTPHost httpHost) {
        this.httpHost = httpHost;
    }
}
