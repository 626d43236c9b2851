/*
 * Builds one agent's transaction monitoring stack for tests, around a configuration channel with
 * fixed answers and a scheduler that records tasks instead of running them. A ConfigManager reads
 * that channel. The request segment data reporter, snapshot count tracker, trace context
 * configuration and log enrichment manager are built on these two and handed to the
 * TransactionMonitor, and a TxCorrelator wraps the monitor. Every part is a public final field, so
 * a test can change node properties through configManager, run recorded tasks by hand, and read
 * metrics from registry and controller posts from posts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionConfiguration;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * One agent's transaction monitoring as the component wires it, with a fixed configuration
 * channel, the real config manager and a scheduler that only keeps its tasks.
 */
public class MonitorFixture {

    /**
     * Tasks given to the scheduler. None of them runs unless a test calls run on it, so periodic
     * work happens only when the test chooses.
     */
    public final List<IAgentRunnable> scheduledTasks = new ArrayList<IAgentRunnable>();
    /**
     * Each event reported to the snapshot count tracker's callback, stored as its type and details
     * joined by one space.
     */
    public final List<String> events = new ArrayList<String>();
    public final IConfigurationChannel channel;
    public final ConfigManager configManager;
    /**
     * Metric registry the monitor records into. Tests drain it with collectAndReset, which also
     * clears it.
     */
    public final MetricAggregatorRegistry registry = new MetricAggregatorRegistry();
    public final RequestSegmentDataReporter rsdReporter;
    public final SnapshotCountTracker snapshotCountTracker;
    public final TraceContextConfiguration traceContextConfiguration;
    public final EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;
    public final TransactionMonitor monitor;
    public final TxCorrelator txCorrelator;

    /**
     * Every body posted to the controller, by path (the fixture's own client posts nowhere).
     */
    public final List<Object[]> posts = new ArrayList<Object[]>();

    /**
     * Uses the recording client, so everything posted to the controller ends up in posts.
     */
    public MonitorFixture(String applicationName) {
        this(applicationName, null);
    }

    /**
     * With a null client, the fixture's own keeps what is posted in posts.
     */
    public MonitorFixture(final String applicationName, ControllerHttpClient controllerHttpClient) {
        // A test can pass its own client instead. In that case nothing is added to posts.
        if (controllerHttpClient == null) {
            // The subclass overrides post so no request is sent. Each call records the path and
            // body and answers with null.
            controllerHttpClient = new ControllerHttpClient(new AgentSystemProperties(null) {
            }) {
                @Override
                public JsonNode post(String path, Object body) {
                    // Element 0 is the path and element 1 is the body, and tests index the array
                    // that way, as in posts.get(1)[1].
                    posts.add(new Object[]{path, body});
                    return null;
                }
            };
        }
        channel = new IConfigurationChannel() {
            public long getNodeID() {
                // Every fixture reports node ID 7 and component ID 0, so two fixtures in one test
                // differ only by application name.
                return 7L;
            }

            public long getComponentID() {
                return 0L;
            }

            public JsonNode getLastControllerAnswer() {
                // No controller answer is available here. ControllerAnswerMonitor supplies one
                // when a test needs it.
                return null;
            }

            public String getApplicationName() {
                return applicationName;
            }

            public String getComponentName() {
                // For example, "Shop" gives "Shop-tier".
                return applicationName + "-tier";
            }

            public IControllerTimeSkewHandler getSkewHandler() {
                return null;
            }
        };
        // The manager gets the channel through a supplier. Node properties set later with
        // updateNodeProperties go through this manager.
        configManager = new ConfigManager(() -> channel);
        IAgentScheduledExecutorService scheduler = new IAgentScheduledExecutorService() {
            public IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit) {
                scheduledTasks.add(task);
                // Returns no future, only records the task.
                return null;
            }

            public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
                // Fixed-rate and fixed-delay scheduling both reduce to schedule: the period or
                // delay is dropped and the task is recorded once.
                return schedule(task, initialDelay, unit);
            }

            public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit) {
                return schedule(task, initialDelay, unit);
            }
        };
        // Posts through the controller client chosen above. The fixture's scheduler never runs it,
        // so tests call run on it themselves.
        rsdReporter = new RequestSegmentDataReporter(controllerHttpClient, channel);
        snapshotCountTracker = new SnapshotCountTracker(scheduler, rsdReporter, new TransactionSnapshotService(configManager),
                (type, summary, details) -> events.add(type + " " + details));
        traceContextConfiguration = new TraceContextConfiguration(configManager);
        // One ThreadLocalManager is shared by the monitor and its ErrorMonitor.
        ThreadLocalManager threadLocalManager = new ThreadLocalManager();
        enrichedLogMetadataInjectionManager = new EnrichedLogMetadataInjectionManager(channel);
        // The instance is not kept. It is built with the config manager and the enrichment
        // manager, then dropped.
        new LogGuidInjectionConfiguration(configManager, enrichedLogMetadataInjectionManager);
        monitor = new TransactionMonitor(threadLocalManager, configManager, traceContextConfiguration, registry,
                snapshotCountTracker, rsdReporter, new ErrorMonitor(threadLocalManager), new LogGuidInjectionManager(),
                enrichedLogMetadataInjectionManager);
        // Writes correlation headers for transactions of this fixture's monitor.
        txCorrelator = new TxCorrelator(monitor);
    }
}
