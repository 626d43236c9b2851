/*
 * Polls the Spring actuator endpoint on the local host and feeds each measurement into the metric
 * reporter. Each run first fetches the list of metric names. It stores that list in
 * SpringActuatorUtils's shared metrics when the list holds more names than are already stored. It
 * then requests each stored metric and reports every statistic value to the aggregator for that
 * metric and statistic. Both requests read the port from SpringActuatorConfiguration at call time,
 * so a port change takes effect on the next request.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

@Singleton
public class SpringActuatorRequestTask implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringActuatorRequestTask");

    private final SpringActuatorMetricReporter springActuatorMetricReporter;
    private final SpringActuatorConfiguration springActuatorConfiguration;

    @Inject
    public SpringActuatorRequestTask(SpringActuatorMetricReporter springActuatorMetricReporter,
                                     SpringActuatorConfiguration springActuatorConfiguration) {
        this.springActuatorMetricReporter = springActuatorMetricReporter;
        this.springActuatorConfiguration = springActuatorConfiguration;
    }

    @Override
    public void run() {
        ObjectMapper objectMapper = new ObjectMapper();
        ArrayList<String> metrics = queryMetricNames(objectMapper);
        // A failed name query yields an empty list, so the stored names are kept. The fetched list
        // replaces them only when it is longer: with 12 names stored, 15 fetched replaces them,
        // while with 15 stored, 12 fetched keeps them.
        if (SpringActuatorUtils.getMetrics().size() < metrics.size()) {
            SpringActuatorUtils.setMetrics(metrics);
        }

        for (String metricName : SpringActuatorUtils.getMetrics().keySet()) {
            SpringActuatorResponse response = queryMetricValues(metricName, objectMapper);
            // A failed request returns null, and a body without measurements gives no list; both
            // only log a warning, and the loop moves on to the next name.
            if (response != null && response.getMeasurements() != null) {
                for (Measurement measurement : response.getMeasurements()) {
                    // Each metric name and statistic pair has its own aggregator, and values are
                    // converted with longValue before reporting.
                    springActuatorMetricReporter.getMetricAggregator(metricName, measurement.getStatistic())
                            .report(measurement.getValue().longValue());
                }
            } else {
                logger.warn("Unable to get value for metric " + metricName);
            }
        }
    }

    ArrayList<String> queryMetricNames(ObjectMapper objectMapper) {
        ArrayList<String> metrics = new ArrayList<>();
        try {
            HttpGet httpget = new HttpGet("http://localhost:" + springActuatorConfiguration.getPort() + "/actuator/metrics");
            httpget.addHeader("Source", "singularity-agent");
            CloseableHttpResponse response = SpringActuatorUtils.getHttpClient().execute(httpget);
            String data = EntityUtils.toString(response.getEntity());
            JsonNode node = objectMapper.readTree(data).get("names");
            // If the body lacks a "names" field, node is null and this loop throws; the catch then
            // returns the list as filled so far, which is empty.
            for (int i = 0; i < node.size(); i++) {
                metrics.add(node.get(i).asText());
            }
        } catch (Exception e) {
            logger.error("Some error in fetching metric names", e);
        }
        return metrics;
    }

    SpringActuatorResponse queryMetricValues(String metricName, ObjectMapper objectMapper) {
        SpringActuatorResponse springActuatorResponse = null;
        try {
            HttpGet httpget = new HttpGet("http://localhost:" + springActuatorConfiguration.getPort() + "/actuator/metrics/" + metricName);
            httpget.addHeader("Source", "singularity-agent");
            CloseableHttpResponse response = SpringActuatorUtils.getHttpClient().execute(httpget);
            // The whole body is mapped onto SpringActuatorResponse; any transport or parse failure
            // leaves the result null.
            springActuatorResponse = objectMapper.readValue(EntityUtils.toString(response.getEntity()), SpringActuatorResponse.class);
        } catch (Exception e) {
            logger.error("Error in request for metrics", e);
        }
        return springActuatorResponse;
    }

    /**
     * Cleanup is delegated to the reporter; the task itself keeps no per-run state.
     */
    public void clean() {
        springActuatorMetricReporter.clean();
    }
}
