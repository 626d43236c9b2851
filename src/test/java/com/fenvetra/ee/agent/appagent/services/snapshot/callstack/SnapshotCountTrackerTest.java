/*
 * Steps SnapshotCountTracker through each of its limits: originating snapshots per minute (set to
 * 2 through a node property), snapshots in progress, and a separate count for forced snapshots.
 * Then it runs the per-minute task, which reports the counts as an event and lets snapshots start
 * again. Finally it fills the upload queue until originating snapshots are refused.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;

public class SnapshotCountTrackerTest {

    @AfterEach
    void restoreLimit() {
        // The node property set in the test changes this shared value, so it is restored to the
        // default after each test.
        TransactionSnapshotService.getMaxSnapshotsPerMinute().set(TransactionSnapshotService.DEFAULT_MAX_SNAPSHOTS_PER_MINUTE);
    }

    @Test
    void snapshotsStartOnlyWithinThePerMinuteConcurrencyAndForcedLimitsUntilTheMinuteStartsAgain() {
        MonitorFixture agent = new MonitorFixture("Shop");
        SnapshotCountTracker tracker = agent.snapshotCountTracker;
        agent.configManager.updateNodeProperties(Collections.singletonMap("max-snapshots-per-minute", "2"));

        // The transaction's snapshot is the first originating one this minute, and the direct
        // snapshotStarted below is the second.
        assertTrue(agent.monitor.startTransaction("/a", BusinessTransactionType.SERVLET).isSnapshotEnabled());
        agent.monitor.endTransaction(null);
        assertTrue(tracker.isWithinLimits(true, false, null));
        tracker.snapshotStarted(true, false);
        // Reading the test, the first argument marks an originating snapshot and the second a
        // forced one.
        assertFalse(tracker.isWithinLimits(true, false, null), "2 originating snapshots this minute");
        assertFalse(tracker.canTakeSample());
        assertFalse(agent.monitor.startTransaction("/a", BusinessTransactionType.SERVLET).isSnapshotEnabled());
        agent.monitor.endTransaction(null);

        // The originating snapshot started above is still in progress, so with these nine there
        // are ten; ending one frees a slot again.
        for (int i = 0; i < 9; i++) {
            assertTrue(tracker.isWithinLimits(false, false, null));
            tracker.snapshotStarted(false, false);
        }
        assertFalse(tracker.isWithinLimits(false, false, null), "10 snapshots in progress");
        tracker.snapshotEnded();
        assertTrue(tracker.isWithinLimits(false, false, null));

        // All ten are accepted although nine snapshots are still in progress, which shows that
        // forced snapshots are counted apart from the others.
        for (int i = 0; i < 10; i++) {
            assertTrue(tracker.isWithinLimits(false, true, null), "forced snapshots have their own limit");
            tracker.snapshotStarted(false, true);
        }
        assertFalse(tracker.isWithinLimits(false, true, null));

        assertTrue(agent.events.isEmpty());
        // The fixture's first scheduled task is the per-minute one: it posts one limit event with
        // this minute's counts and clears them.
        agent.scheduledTasks.get(0).run();
        assertEquals(1, agent.events.size());
        assertTrue(agent.events.get(0).startsWith(SnapshotCountTracker.SNAPSHOT_LIMIT_EVENT));
        assertTrue(agent.events.get(0).contains("originatingSnapshots=2"));
        assertTrue(tracker.canTakeSample());
        assertTrue(tracker.isWithinLimits(true, false, null));
        assertTrue(tracker.isWithinLimits(false, true, null));

        // Reports snapshots until the reporter refuses one, which leaves its queue full.
        while (agent.rsdReporter.report(new Snapshot("/a", 1, "guid", Collections.emptyList(), 0))) {
        }
        assertFalse(tracker.isWithinLimits(true, false, null), "the upload queue is full");
    }
}
