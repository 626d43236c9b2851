/*
 * Tests the task that polls a local actuator's metrics endpoint on the port given by a node
 * property. It reports each measurement as a metric named by metric name and statistic. The server
 * answers the list in the static names field, then the measurements for each name. The task keeps
 * its known names in shared static state in SpringActuatorUtils, and that list is replaced only by
 * a longer one. Each test resets it first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringActuatorRequestTaskTest {

    /**
     * Set by the test thread and read by the server's handler thread.
     */
    static volatile String names;

    /**
     * An actuator answering the metric names in names and, for any metric, the measurements of a
     * timer; jvm.memory.used is a gauge.
     */
    static HttpServer actuator() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/actuator/metrics", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The list path returns names; jvm.memory.used returns one VALUE gauge; any other name
            // returns COUNT, TOTAL_TIME and MAX.
            String body = path.equals("/actuator/metrics") ? "{\"names\": " + names + "}"
                    : path.endsWith("/jvm.memory.used")
                    ? "{\"name\":\"jvm.memory.used\",\"baseUnit\":\"bytes\",\"measurements\":[{\"statistic\":\"VALUE\",\"value\":1.5E8}],"
                    + "\"availableTags\":[{\"tag\":\"area\",\"values\":[\"heap\"]}]}"
                    : "{\"measurements\":[{\"statistic\":\"COUNT\",\"value\":3.0},{\"statistic\":\"TOTAL_TIME\",\"value\":2.75},"
                    + "{\"statistic\":\"MAX\",\"value\":0.5}]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * A task as the agent wires it, told the actuator's port by the node property.
     */
    static SpringActuatorRequestTask task(MonitorFixture agent, HttpServer server) {
        // The known names are static, so they are cleared to keep one test's names out of the
        // next.
        SpringActuatorUtils.setMetrics(List.of());
        SpringActuatorConfiguration configuration = new SpringActuatorConfiguration(agent.configManager);
        // The property is set after the configuration is created, which shows the configuration
        // reads the port from the config manager.
        agent.configManager.updateNodeProperties(Map.of("spring-actuator-port", String.valueOf(server.getAddress().getPort())));
        return new SpringActuatorRequestTask(new SpringActuatorMetricReporter(agent.registry), configuration);
    }

    static Map<String, Object> run(SpringActuatorRequestTask task, MonitorFixture agent) {
        task.run();
        Map<String, Object> sums = new TreeMap<String, Object>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            sums.put((String) metric.get("name"), metric.get("sum"));
        }
        return sums;
    }

    @Test
    void eachMeasurementIsAMetricPerNameAndStatisticFromThePortOfTheNodeProperty() throws Exception {
        HttpServer server = actuator();
        try {
            names = "[\"jvm.memory.used\", \"http.server.requests\"]";
            MonitorFixture agent = new MonitorFixture("Shop");
            SpringActuatorRequestTask task = task(agent, server);
            // Values are cut to whole numbers: 1.5E8 becomes 150000000, 2.75 becomes 2 and 0.5
            // becomes 0.
            assertEquals(Map.of("Spring Actuator|jvm.memory.used|VALUE", 150000000L, "Spring Actuator|http.server.requests|COUNT", 3L,
                    "Spring Actuator|http.server.requests|TOTAL_TIME", 2L, "Spring Actuator|http.server.requests|MAX", 0L), run(task, agent));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void theKnownNamesAreReplacedOnlyByALongerList() throws Exception {
        HttpServer server = actuator();
        try {
            MonitorFixture agent = new MonitorFixture("Shop");
            SpringActuatorRequestTask task = task(agent, server);
            names = "[\"a\", \"b\"]";
            run(task, agent);
            assertEquals(List.of("a", "b"), List.copyOf(SpringActuatorUtils.getMetrics().keySet()));
            names = "[\"c\"]";
            // One name is shorter than the two known ones, so a and b are kept and polled, three
            // statistics each, giving 6 metrics.
            assertEquals(6, run(task, agent).size(), "a and b are still polled, c is not");
            names = "[\"a\", \"b\", \"c\"]";
            run(task, agent);
            // Three names are longer than two, so the list is replaced.
            assertEquals(List.of("a", "b", "c"), List.copyOf(SpringActuatorUtils.getMetrics().keySet()));
        } finally {
            server.stop(0);
        }
    }
}
