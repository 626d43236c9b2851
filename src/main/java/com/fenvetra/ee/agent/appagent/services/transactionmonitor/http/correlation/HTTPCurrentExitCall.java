package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

/**
 * An HTTP exit call of the thread's current transaction; its backend is its host and port.
 */
public class HTTPCurrentExitCall extends CurrentExitCall {

    private volatile HTTPHost httpHost;

    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, HTTPHost httpHost) {
        this(interceptor, httpHost, System.currentTimeMillis(), System.nanoTime());
    }

    /**
     * A call that started earlier, such as an asynchronous one completing on another thread.
     */
    public HTTPCurrentExitCall(AFastTransactionExitPointInterceptor interceptor, HTTPHost httpHost, long startTimeInMS,
                               long startTimeInNS) {
        super(currentMonitor() == null ? null : currentMonitor().getBTContext(), interceptor, startTimeInMS, startTimeInNS);
        this.httpHost = httpHost;
    }

    private static ITransactionMonitor currentMonitor() {
        return TransactionMonitoringService.getTransactionMonitor();
    }

    /**
     * Null while the call's host is not known.
     */
    public HTTPHost getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(HTTPHost httpHost) {
        this.httpHost = httpHost;
    }
}
