/*
 * Starts a find-entry-point reporting session when the "start-find-entry-point-session" node
 * property is set to Timestamp#Duration#NodeId. The property setter checks that the value is
 * present, that no session is already running, that the node id matches this node's id from the
 * configuration channel and that the timestamp is under 15 minutes old. It then starts
 * FindEntryPointScheduler, raises the volatile running flag and schedules a one-shot task on the
 * agent global scheduler. After the given number of minutes that task stops the scheduler and
 * clears the flag. Registering with the config manager in the constructor is what routes property
 * changes to the setter.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * -Check for valid FEP timestamp and node id
 * -Fire scheduler to report FEP stack traces
 * -Disable FEP reporting after the configured number of minutes
 */
@Singleton
@NodePropertyListener(id = "FindEntryPointConfiguration")
public class FindEntryPointConfiguration {

    /**
     * Shared by every instance; used only to log rejected values and the start and stop of a
     * session.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger(FindEntryPointConfiguration.class);

    private final IAgentScheduledThreadPoolExecutor schedulerManager;
    /**
     * Separator inside the property value; String.split treats it as a regex, and "#" has no
     * special meaning there.
     */
    public static final String FEP_DELIMITER = "#";
    /**
     * 15 × 60 × 1000 = 900000 ms, the maximum accepted age of the property's timestamp.
     */
    public static final long FIFTEEN_MIN_IN_MILLIS = TimeUnit.MINUTES.toMillis(15);

    private final FindEntryPointScheduler findEntryPointScheduler;
    private final IConfigurationChannel configChannel;
    /**
     * Volatile so that the scheduler thread's reset in the disable task is visible to the thread
     * that handles property changes.
     */
    private volatile boolean running = false;

    @Inject
    public FindEntryPointConfiguration(IConfigManager configManager,
                                       IAgentSchedulerManager agentSchedulerManager,
                                       FindEntryPointScheduler findEntryPointScheduler) {
        configManager.registerConfigPropertyChangeListener(this);
        this.configChannel = configManager.getIConfigChannel();
        this.schedulerManager = agentSchedulerManager.getAgentGlobalScheduler();
        this.findEntryPointScheduler = findEntryPointScheduler;
    }

    /*
        - Execute only if valid input
        - Enable FEP stack capture
        - Schedule FEP disable after configured minutes
     */
    @NodeProperty(key = "start-find-entry-point-session",
            description = "Will start Reporting FEP stack traces to Controller for 15min",
            defaultValue = "")
    public void setFindEntryPointProperty(String value) {
        // An empty value, which is also the property's default, is rejected before any parsing.
        if (StringOperations.isEmpty(value)) {
            logger.info("Invalid node property value: " + value);
            return;
        }
        if (running) {
            logger.warn("Find Entry Point Reporter is already scheduled.");
            return;
        }

        // The 3 fields here are: Timestamp#Duration#NodeId
        String[] split = value.split(FEP_DELIMITER);
        // Fewer than three fields is rejected; extra fields beyond the third are ignored.
        if (split.length < 3) {
            logger.info("Invalid node property value: " + value);
            return;
        }

        // For a value "T#15#42" these give the timestamp T, a window of 15 minutes and node id 42.
        long timeStamp = StringOperations.safeParseLong(split[0]);
        int windowSize = StringOperations.safeParseInteger(split[1]);
        long nodeId = StringOperations.safeParseLong(split[2]);

        // The node id is checked first, so a wrong node is logged without the timestamp being
        // examined; on either failure running stays false and nothing is scheduled.
        if (isValidNodeId(nodeId) && isValidTimestamp(timeStamp)) {
            logger.info("Setting Agent Find Entry Point property : " + value);
            findEntryPointScheduler.start();
            running = true;
            // The disable task is queued only after the scheduler has started, so every accepted
            // start is matched by one stop.
            scheduleDisable(windowSize);
        }
    }

    private boolean isValidNodeId(long nodeId) {
        // Only the node whose id the configuration channel reports accepts the session.
        if (nodeId == configChannel.getNodeID()) {
            return true;
        }
        logger.warn("Incorrect Node id, Not starting Find Entry Point reporting");
        return false;
    }

    private void scheduleDisable(int windowSize) {
        schedulerManager.schedule(new IAgentRunnable() {
            @Override
            public void run() {
                logger.info("Disabling Find Entry Point Reporter");
                // The flag is cleared after stopping, so a session requested meanwhile is not
                // stopped by this task.
                findEntryPointScheduler.stop();
                running = false;
            }
        }, TimeUnit.MINUTES.toMillis(windowSize), AgentTimeUnit.MILLISECONDS);

    }

    private boolean isValidTimestamp(long timeStamp) {
        // Timestamp valid only if received within last 15min
        if (System.currentTimeMillis() - timeStamp < FIFTEEN_MIN_IN_MILLIS) {
            return true;
        } else {
            logger.info("Not starting Find Entry Point reporting, Invalid timestamp : " + new Date(timeStamp));
            return false;
        }
    }

    /* Whether Find Entry Point reporting is currently active */
    public boolean isRunning() {
        return running;
    }

}
