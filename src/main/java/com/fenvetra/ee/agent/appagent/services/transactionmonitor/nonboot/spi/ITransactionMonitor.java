package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;

/**
 * Starts, continues and ends the business transactions of this agent. Each call acts on the
 * calling thread's context.
 */
public interface ITransactionMonitor {

    IBTContext getBTContext();

    ICurrentTransactionContext getCurrentTransaction();

    /**
     * Takes the current transaction off this thread without ending it.
     */
    void removeTransaction();

    /**
     * Sets up the incoming correlation header for the next transaction on this thread to continue.
     * True when this call made the thread's request context, which its caller then owns and
     * removes; false for a header that is not ours or when a request context is already set.
     */
    boolean setUpCorrelation(String correlationHeader);

    /**
     * As setUpCorrelation, but the request context is removed by the transaction that continues it,
     * as that transaction ends.
     */
    void setUpCorrelationSelfCleanup(String correlationHeader);

    /**
     * Takes an incoming W3C trace context for the next transaction on this thread; an invalid
     * traceparent is ignored.
     */
    void setUpTraceContext(String traceparent, String tracestate);

    boolean isSpringIntegrationEntryPointDetectionEnabled();

    ErrorMonitor getErrorMonitor();

    IConfigurationChannel getConfigChannel();
}
