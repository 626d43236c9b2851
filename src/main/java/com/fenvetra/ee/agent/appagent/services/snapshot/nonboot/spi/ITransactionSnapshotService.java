package com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi;

/**
 * The snapshot limits besides the per-minute limit of originating snapshots
 * (TransactionSnapshotService.getMaxSnapshotsPerMinute).
 */
public interface ITransactionSnapshotService {

    int getMaxForcedSnapshotsPerMinute();

    /**
     * The most snapshots in progress at once for a continuing (non-originating) snapshot to start.
     */
    int getMaxContinuingConcurrentSnapshots();

    int getMaxContinuingSnapshotsPerMinute();
}
