package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts the snapshots started this minute (originating, continuing, forced) and those in progress,
 * and says whether another may start. The per-minute counts start again every minute; a minute in
 * which the limit refused a snapshot is reported as an event.
 */
public class SnapshotCountTracker {

    public static final String SNAPSHOT_LIMIT_EVENT = "SNAPSHOT_LIMIT_REACHED";

    protected final RequestSegmentDataReporter rsdReporter;
    protected final ITransactionSnapshotService snapshotService;
    protected final IEventGenerationService eventGenService;

    protected final AtomicInteger nOrigSnapshotsStartedThisMin = new AtomicInteger();
    protected final AtomicInteger nContinuingSnapshotsStartedThisMin = new AtomicInteger();
    protected final AtomicInteger nForcedSnapshotsStartedThisMin = new AtomicInteger();
    protected final AtomicInteger nTotalSnapshotsNow = new AtomicInteger();
    protected final AtomicBoolean snapLimitHitThisMin = new AtomicBoolean();

    public SnapshotCountTracker(IAgentScheduledExecutorService scheduledPinger, RequestSegmentDataReporter rsdReporter,
                                ITransactionSnapshotService tSnapshotService, IEventGenerationService eventGenService) {
        this.rsdReporter = rsdReporter;
        this.snapshotService = tSnapshotService;
        this.eventGenService = eventGenService;
        scheduledPinger.scheduleAtFixedRate(new IAgentRunnable() {
            public void run() {
                resetMinute();
            }
        }, 60, 60, AgentTimeUnit.SECONDS);
    }

    /**
     * False once a snapshot was refused this minute, until the minute's counts start again.
     */
    public boolean canTakeSample() {
        return !snapLimitHitThisMin.get();
    }

    /**
     * A forced snapshot counts only against the forced limit. Otherwise the upload queue must have
     * room, and an originating snapshot must be under the per-minute limit, a continuing one under
     * both its per-minute limit and the limit of snapshots in progress.
     */
    public boolean isWithinLimits(boolean isOriginating, boolean forceSnapshot, ICurrentTransactionContext ctx) {
        if (forceSnapshot) {
            return nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute();
        }
        boolean withinLimit;
        if (isOriginating) {
            withinLimit = !rsdReporter.isQueueLimitReached()
                    && nOrigSnapshotsStartedThisMin.get() < TransactionSnapshotService.getMaxSnapshotsPerMinute().get();
        } else {
            withinLimit = !rsdReporter.isQueueLimitReached()
                    && nTotalSnapshotsNow.get() < snapshotService.getMaxContinuingConcurrentSnapshots()
                    && nContinuingSnapshotsStartedThisMin.get() < snapshotService.getMaxContinuingSnapshotsPerMinute();
        }
        if (!withinLimit) {
            snapLimitHitThisMin.compareAndSet(false, true);
        }
        return withinLimit;
    }

    public void snapshotStarted(boolean isOriginating, boolean forceSnapshot) {
        if (forceSnapshot) {
            nForcedSnapshotsStartedThisMin.incrementAndGet();
        } else if (isOriginating) {
            nOrigSnapshotsStartedThisMin.incrementAndGet();
        } else {
            nContinuingSnapshotsStartedThisMin.incrementAndGet();
        }
        nTotalSnapshotsNow.incrementAndGet();
    }

    public void snapshotEnded() {
        nTotalSnapshotsNow.decrementAndGet();
    }

    /**
     * Starts the per-minute counts again; the scheduler calls it every minute.
     */
    public void resetMinute() {
        int originating = nOrigSnapshotsStartedThisMin.getAndSet(0);
        int continuing = nContinuingSnapshotsStartedThisMin.getAndSet(0);
        nForcedSnapshotsStartedThisMin.set(0);
        if (snapLimitHitThisMin.getAndSet(false)) {
            Map<String, String> details = new HashMap<String, String>();
            details.put("originatingSnapshots", String.valueOf(originating));
            details.put("continuingSnapshots", String.valueOf(continuing));
            eventGenService.generateEvent(SNAPSHOT_LIMIT_EVENT, "Snapshot limit reached in the last minute", details);
        }
    }
}
