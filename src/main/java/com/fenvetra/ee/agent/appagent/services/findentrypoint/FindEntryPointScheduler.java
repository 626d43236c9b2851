package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Runs FindEntryPointEventChannel periodically on the agent global scheduler while a
 * find-entry-point session is active. start() schedules the channel at a fixed rate and keeps the
 * returned future. stop() cancels that future, drops it and clears the channel's maps. Both
 * methods are synchronized on the instance, so a start and a stop never overlap.
 */
@Singleton
public class FindEntryPointScheduler {

    private static final IADLogger logger = ADLoggerFactory.getLogger(FindEntryPointScheduler.class);
    private final IAgentScheduledThreadPoolExecutor schedulerManager;
    /**
     * The period in seconds; the matching unit is passed separately as AgentTimeUnit.SECONDS.
     */
    private static final long pollingFrequency = 60L; // seconds

    private final FindEntryPointEventChannel findEntryPointEventChannel;
    /**
     * Set by start() and cleared by stop(). It is the only handle through which the periodic task
     * can be cancelled.
     */
    private IAgentScheduledFuture scheduledTaskFuture;

    @Inject
    public FindEntryPointScheduler(IAgentSchedulerManager agentSchedulerManager,
                                   FindEntryPointEventChannel findEntryPointEventChannel) {
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
        this.findEntryPointEventChannel = findEntryPointEventChannel;
    }

    /*
        Schedule the event channel to run every 60s, starting after 30s
     */
    public synchronized void start() {

        // An initial delay of 30 s is followed by runs every 60 s. The future is kept so that
        // stop() can cancel these runs.
        scheduledTaskFuture = schedulerManager.scheduleAtFixedRate(findEntryPointEventChannel,
                30L,
                pollingFrequency,
                AgentTimeUnit.SECONDS);
        logger.info("Find Entry Point Reporting enabled");
    }

    /*
     De-schedule the event channel run and clear the channel's maps
    */
    public synchronized void stop() {
        // Stop does nothing when start was never called, when stop already ran, or when the task
        // was already cancelled or finished. In those cases the maps are not cleared either.
        if (scheduledTaskFuture != null && !scheduledTaskFuture.isCancelled() && !scheduledTaskFuture.isDone()) {
            // Passing true lets a run that is in progress be interrupted.
            scheduledTaskFuture.cancel(true);
            scheduledTaskFuture = null;
            // The maps are cleared only after the task is cancelled, so the next session starts
            // with no data from this one.
            findEntryPointEventChannel.clearMaps();
            logger.info("Find Entry Point Reporting disabled");
        }
    }

}
