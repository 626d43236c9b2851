package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

/**
 * An asynchronous exit call as it started: its transaction, its start time and the exit call its
 * snapshot got (null when none), for the thread where it completes.
 */
public class AsyncExitCorrelationInfo implements ITransactionContinuationInfo {

    private final ICurrentTransactionContext transactionContext;
    private final long startTimeInMS = System.currentTimeMillis();
    private final long startTimeInNS = System.nanoTime();
    private volatile SnapshotExitCall snapshotExitCall;

    public AsyncExitCorrelationInfo(ICurrentTransactionContext transactionContext) {
        this.transactionContext = transactionContext;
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

    public SnapshotExitCall getSnapshotExitCall() {
        return snapshotExitCall;
    }

    void setSnapshotExitCall(SnapshotExitCall snapshotExitCall) {
        this.snapshotExitCall = snapshotExitCall;
    }
}
