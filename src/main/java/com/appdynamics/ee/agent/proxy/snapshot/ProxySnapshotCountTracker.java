/*
 * Decides whether a proxy may start a transaction snapshot, using the per-minute and concurrency
 * counters inherited from SnapshotCountTracker and the limits read from the snapshot service.
 * Forced, originating and continuing snapshots are each checked against their own limits. Periodic
 * sampling is turned off.
 */
package com.appdynamics.ee.agent.proxy.snapshot;

import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public final class ProxySnapshotCountTracker extends SnapshotCountTracker
{
  private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxySnapshotCountTracker");

  public ProxySnapshotCountTracker(IAgentScheduledExecutorService scheduledPinger, RequestSegmentDataReporter rsdReporter, ITransactionSnapshotService tSnapshotService, IEventGenerationService eventGenService)
  {
    super(scheduledPinger, rsdReporter, tSnapshotService, eventGenService);
  }

  @Override
  public boolean canTakeSample()
  {
    // Always false, so this tracker never allows a periodic sample snapshot.
    return false;
  }

  @Override
  public boolean isWithinLimits(boolean isOriginating, boolean forceSnapshot, ICurrentTransactionContext ctx)
  {
    // Forced snapshots are checked only against the forced per-minute maximum; the RSD queue and
    // concurrency limits are not consulted.
    if(forceSnapshot)
    {
      return nForcedSnapshotsStartedThisMin.get() < snapshotService.getMaxForcedSnapshotsPerMinute();
    }

    boolean withinLimit;
    if(isOriginating)
    {
      // An originating snapshot needs room in the RSD queue and a per-minute originating count
      // below the global maximum.
      withinLimit = (!rsdReporter.isQueueLimitReached() &&
                     nOrigSnapshotsStartedThisMin.get() < TransactionSnapshotService.getMaxSnapshotsPerMinute().get());
    }
    else
    {
      int maxConcurrentSnapshots = snapshotService.getMaxContinuingConcurrentSnapshots();
      // A continuing snapshot must also stay below the concurrent snapshot cap and the continuing
      // per-minute limit.
      withinLimit = (!rsdReporter.isQueueLimitReached() &&
                     nTotalSnapshotsNow.get() < maxConcurrentSnapshots &&
                     nContinuingSnapshotsStartedThisMin.get() < snapshotService.getMaxContinuingSnapshotsPerMinute());

      if(!withinLimit){
        if(logger.isDebugEnabled()){
          logger.debug("Not allowing a continuing snap to start: " +
                       "rsdQueueAtLimit: " + rsdReporter.isQueueLimitReached() + 
                       " nTotalSnapshotsNow < maxConcurrentSnapshots : " + nTotalSnapshotsNow.get() + " < " + maxConcurrentSnapshots + " ?" +
                       ", requestId: " + ctx.getRequestGUID() +
                       ", callchain: " + ctx.getCallerComponentList());
        }
      }
    }

    if(!withinLimit) {
      // compareAndSet only flips the flag from false to true. A denied forced snapshot returns
      // before this point, so it never sets the flag.
      snapLimitHitThisMin.compareAndSet(false, true);
    }

    return withinLimit;
  }

}
