/*
 * Supplies the snapshot limits. The originating per-minute limit lives in a static AtomicInteger:
 * the node property setter writes it, and SnapshotCountTracker reads it through the static getter.
 * The other three limits are constants returned by the interface methods. The constructor
 * registers the instance with the config manager so property changes reach the setter.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The snapshot limits. The per-minute limit of originating snapshots is the node property
 * max-snapshots-per-minute; the others are fixed.
 */
@Singleton
@NodePropertyListener(id = "TransactionSnapshotService")
public class TransactionSnapshotService implements ITransactionSnapshotService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.TransactionSnapshotService");

    private static final String MAX_SNAPSHOTS_PER_MINUTE = "max-snapshots-per-minute";
    public static final int DEFAULT_MAX_SNAPSHOTS_PER_MINUTE = 20;
    public static final int MAX_FORCED_SNAPSHOTS_PER_MINUTE = 10;
    public static final int MAX_CONTINUING_CONCURRENT_SNAPSHOTS = 10;
    public static final int MAX_CONTINUING_SNAPSHOTS_PER_MINUTE = 20;

    /**
     * Static, so one value is shared by all instances and can be read without one. It holds 20
     * until the property is first applied.
     */
    private static final AtomicInteger maxSnapshotsPerMinute = new AtomicInteger(DEFAULT_MAX_SNAPSHOTS_PER_MINUTE);

    @Inject
    public TransactionSnapshotService(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Returns the live counter, not its current value, so a caller that calls get() each time sees
     * later changes.
     */
    public static AtomicInteger getMaxSnapshotsPerMinute() {
        return maxSnapshotsPerMinute;
    }

    @NodeProperty(key = MAX_SNAPSHOTS_PER_MINUTE, description = "most originating snapshots per minute",
            defaultValue = "" + DEFAULT_MAX_SNAPSHOTS_PER_MINUTE)
    public void setMaxSnapshotsPerMinute(int max) {
        // getAndSet stores the new value and returns the old one. Only a real change is logged, so
        // setting 20 again while 20 is held logs nothing.
        if (maxSnapshotsPerMinute.getAndSet(max) != max) {
            logger.info("Setting " + MAX_SNAPSHOTS_PER_MINUTE + " to " + max);
        }
    }

    public int getMaxForcedSnapshotsPerMinute() {
        return MAX_FORCED_SNAPSHOTS_PER_MINUTE;
    }

    public int getMaxContinuingConcurrentSnapshots() {
        return MAX_CONTINUING_CONCURRENT_SNAPSHOTS;
    }

    public int getMaxContinuingSnapshotsPerMinute() {
        return MAX_CONTINUING_SNAPSHOTS_PER_MINUTE;
    }
}
