package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;

/**
 * The incoming correlation of a request: the calling tier's correlation header, which the next
 * transaction on the thread continues.
 */
public interface ICurrentRequestContext {

    CorrelationHeader getCorrelationHeader();

    String getRawCorrelationHeader();

    void setRawCorrelationHeader(String correlationHeader);

    /**
     * True when the transaction that continues it removes it as it ends, instead of the entry
     * point that set it up.
     */
    boolean isSelfCleanup();
}
