package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * An asynchronous exit call as it started: its transaction, start time, what it went to and the
 * snapshot's exit call, for the thread where it completes.
 */
public class AsyncExitCorrelationInfo implements ITransactionContinuationInfo {

    private final ICurrentTransactionContext transactionContext;
    private final TransactionExitPointType exitPointType;
    private final Object context;
    private final long startTimeInMS = System.currentTimeMillis();
    private final long startTimeInNS = System.nanoTime();
    private volatile SnapshotExitCall snapshotExitCall;

    public AsyncExitCorrelationInfo(ICurrentTransactionContext transactionContext, TransactionExitPointType exitPointType,
                                    Object context) {
        this.transactionContext = transactionContext;
        this.exitPointType = exitPointType;
        this.context = context;
    }

    public ICurrentTransactionContext getTransactionContext() {
        return transactionContext;
    }

    public long getStartTimeInMS() {
        return startTimeInMS;
    }

    public long getStartTimeInNS() {
        return startTimeInNS;
    }

    /**
     * The exit call the transaction's snapshot got as the call started; null when none.
     */
    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }

    @Override
    public String toString() {
        return "async " + exitPointType + " exit to " + context + " in " + transactionContext;
    }
}
