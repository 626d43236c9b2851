/*
 * Builds a TransactionMonitor whose configuration comes from a ConfigurationChannel holding a
 * given JSON controller answer. The trace context configuration, metric registry, snapshot
 * tracker, reporter and log enrichment manager are taken from a MonitorFixture for "Shop". Because
 * the registry is shared, callsAndErrors reads this monitor's metrics through parts.registry.
 * Construction also builds a TransactionMonitoringService on the monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;

import java.util.Map;
import java.util.TreeMap;

/**
 * The service-wide transaction monitor, with a configuration channel holding a given controller
 * answer; the rest as MonitorFixture wires it.
 */
public class ControllerAnswerMonitor {

    /**
     * Supplies the shared parts. The fixture's own monitor is not used by this class.
     */
    public final MonitorFixture parts = new MonitorFixture("Shop");
    public final TransactionMonitor monitor;

    public ControllerAnswerMonitor(String answerJson) throws Exception {
        // readTree throws on malformed JSON. The constructor lets this reach the test.
        final JsonNode answer = new ObjectMapper().readTree(answerJson);
        // Only getLastControllerAnswer is overridden, and every other constructor argument but the
        // properties is null.
        final ConfigurationChannel channel = new ConfigurationChannel(new AgentSystemProperties(null) {
        }, null, null, null, null, null, null, null) {
            @Override
            public JsonNode getLastControllerAnswer() {
                return answer;
            }
        };
        // A ThreadLocalManager of its own, separate from the fixture's, shared by this monitor and
        // its ErrorMonitor.
        ThreadLocalManager threadLocalManager = new ThreadLocalManager();
        monitor = new TransactionMonitor(threadLocalManager, new ConfigManager(() -> channel), parts.traceContextConfiguration,
                parts.registry, parts.snapshotCountTracker, parts.rsdReporter, new ErrorMonitor(threadLocalManager),
                new LogGuidInjectionManager(), parts.enrichedLogMetadataInjectionManager);
        new TransactionMonitoringService(monitor);
    }

    /**
     * "name|Calls per Minute" and "name|Errors per Minute" of each business transaction with any.
     */
    public Map<String, Object> callsAndErrors() {
        // A TreeMap keeps the keys sorted, so a failed comparison prints in a stable order.
        Map<String, Object> counts = new TreeMap<String, Object>();
        // collectAndReset clears the registry, so a second call sees only metrics recorded since.
        for (Map<String, Object> metric : parts.registry.collectAndReset()) {
            // For example, "Business Transactions|/cart|Calls per Minute" becomes "/cart|Calls per
            // Minute".
            String name = ((String) metric.get("name")).replace("Business Transactions|", "");
            if (name.endsWith("|Calls per Minute") || name.endsWith("|Errors per Minute")) {
                counts.put(name, metric.get("count"));
            }
        }
        return counts;
    }
}
