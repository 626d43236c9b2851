/*
 * Drains the metric registry on a timer and posts what it holds to the controller as one JSON
 * body. start schedules run at a fixed rate and registers a shutdown hook thread that calls the
 * same run. run is synchronized, so a scheduled run and the shutdown run never collect and post at
 * the same time.
 */
package com.fenvetra.ee.metrics;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends every aggregator's values to the controller (/controller/metrics) at a fixed interval and
 * once more when the JVM shuts down.
 */
public class MetricUploader implements IAgentRunnable {

    public static final String METRICS_PATH = "/controller/metrics";
    public static final long DEFAULT_INTERVAL_SECONDS = 60;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.metrics.MetricUploader");

    private final MetricAggregatorRegistry registry;
    private final ControllerHttpClient controllerHttpClient;
    private final IConfigurationChannel configChannel;
    private final long intervalSeconds;

    /**
     * An interval below one second is the default, 60 s.
     */
    public MetricUploader(MetricAggregatorRegistry registry, ControllerHttpClient controllerHttpClient,
                          IConfigurationChannel configChannel, long intervalSeconds) {
        this.registry = registry;
        this.controllerHttpClient = controllerHttpClient;
        this.configChannel = configChannel;
        // For example, 0 or -5 gives 60, while 30 stays 30.
        this.intervalSeconds = intervalSeconds < 1 ? DEFAULT_INTERVAL_SECONDS : intervalSeconds;
    }

    public void start(IAgentScheduledExecutorService scheduler) {
        // The first upload comes one full interval after start, not at once.
        scheduler.scheduleAtFixedRate(this, intervalSeconds, intervalSeconds, AgentTimeUnit.SECONDS);
        Runtime.getRuntime().addShutdownHook(new Thread(this, "fenvetra-metrics-at-shutdown"));
        logger.info("Uploading metrics every " + intervalSeconds + " s");
    }

    /**
     * Sends the values collected since the last upload; nothing when there are none.
     */
    public synchronized void run() {
        // Collecting also resets every aggregator, so each reported value goes into at most one
        // upload. The answer from post is not checked.
        List<Map<String, Object>> metrics = registry.collectAndReset();
        if (metrics.isEmpty()) {
            return;
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("nodeId", configChannel.getNodeID());
        // This is the agent's clock at upload time, not the time the values were reported.
        body.put("timestamp", System.currentTimeMillis());
        body.put("metrics", metrics);
        controllerHttpClient.post(METRICS_PATH, body);
        logger.debug("Uploaded " + metrics.size() + " metrics");
    }
}
