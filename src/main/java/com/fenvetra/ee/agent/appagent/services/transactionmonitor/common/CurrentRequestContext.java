/*
 * Holds one thread's incoming request correlation: the parsed header, passed to the constructor,
 * and the raw header text, set afterwards with setRawCorrelationHeader and shown by toString.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;

/**
 * The request context that TransactionMonitor.setUpCorrelation makes from an incoming header.
 */
public class CurrentRequestContext implements ICurrentRequestContext {

    private final CorrelationHeader correlationHeader;
    /**
     * When true, TransactionMonitor.endTransaction removes this request context as the transaction
     * ends; otherwise it stays until removeRequestContext is called.
     */
    private final boolean selfCleanup;
    private volatile String rawCorrelationHeader;

    public CurrentRequestContext(CorrelationHeader correlationHeader, boolean selfCleanup) {
        this.correlationHeader = correlationHeader;
        this.selfCleanup = selfCleanup;
    }

    public CorrelationHeader getCorrelationHeader() {
        return correlationHeader;
    }

    public String getRawCorrelationHeader() {
        return rawCorrelationHeader;
    }

    public void setRawCorrelationHeader(String rawCorrelationHeader) {
        this.rawCorrelationHeader = rawCorrelationHeader;
    }

    public boolean isSelfCleanup() {
        return selfCleanup;
    }

    @Override
    public String toString() {
        // Gives "null" until the raw header has been set.
        return String.valueOf(rawCorrelationHeader);
    }
}
