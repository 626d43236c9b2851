/*
 * Exercises ConfigurationChannel.register against an in-process HTTP server acting as both the
 * cloud instance-metadata service and the controller. The first test checks the JSON of the
 * initial registration request and what the channel keeps from the answer: ids, clock skew, the
 * raw answer, the persistence file and node properties. It then checks that a second call sends a
 * lighter refresh. The second test points at port 1, where no controller answers.
 */
package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.ControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.crashdetect.JVMProcessPersistenceFile;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.logging.RecordingLogger;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConfigurationChannelTest {

    private static final long HOUR = 3600_000L;

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Every body the register endpoint receives, parsed, in arrival order.
     */
    private final List<JsonNode> requests = new ArrayList<JsonNode>();
    /**
     * Values delivered to LimitListener, starting with its default.
     */
    private final List<Integer> limits = new ArrayList<Integer>();
    /**
     * Node properties the stub controller returns; changed before the second registration.
     */
    private String nodeProperties = "{\"limit\":\"7\"}";
    private HttpServer server;

    @TempDir
    Path installDir;

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop(0);
        }
        // System properties are JVM-wide, so the one the first test sets must not outlive it.
        System.clearProperty("h6.test.db.password");
    }

    /**
     * Non-static so it can append to this test instance's limits list.
     */
    public class LimitListener {
        @NodeProperty(key = "limit", defaultValue = "3")
        public void setLimit(int limit) {
            limits.add(limit);
        }
    }

    @Test
    void registersWithTheDecoratedRequestThenRefreshesNodeProperties() throws Exception {
        startServer();
        AgentProperties.getInstance().markJavaAgent();
        // Expected to reach the controller masked as ****.
        System.setProperty("h6.test.db.password", "hunter2");
        int port = server.getAddress().getPort();
        // An anonymous subclass whose instance initializer sets the inherited settings fields.
        AgentSystemProperties settings = new AgentSystemProperties(new RecordingLogger()) {{
            controllerHost = "127.0.0.1";
            controllerPort = port;
            applicationName = "shop";
            tierName = "web";
            nodeName = "node1";
            // ___ separates a name from its value and _@_ separates entries, giving owner=me and
            // two tags.
            nodeMetaInfo = "owner___me";
            tags = "env___prod_@_team___core";
            nodeReuseEnabled = true;
            // Surrounding blanks are trimmed, so reuseNodeName arrives as web-reuse.
            nodeReusePrefix = " web-reuse ";
            containerIdEnabled = false;
        }};
        ControllerTimeSkewHandler skewHandler = new ControllerTimeSkewHandler();
        // ConfigManager needs the channel and the channel needs ConfigManager, so the supplier
        // reads the channel from this array once the array is filled.
        ConfigurationChannel[] holder = new ConfigurationChannel[1];
        ConfigManager configManager = new ConfigManager(() -> holder[0]);
        ConfigurationChannel channel = new ConfigurationChannel(settings, new ControllerHttpClient(settings),
                new CloudInstanceIdGetter("http://127.0.0.1:" + port), new SensitiveDataScrubber(), skewHandler,
                configManager, AgentSchedulerManager::getAgentGlobalScheduler, installDir.toString());
        holder[0] = channel;
        // Registered before register(), so the listener first gets its default 3 and then the
        // controller's 7.
        configManager.registerConfigPropertyChangeListener(new LimitListener());

        channel.register();

        JsonNode request = requests.get(0);
        assertEquals("shop", request.get("applicationName").asText());
        assertEquals("web", request.get("applicationComponentName").asText());
        assertEquals("node1", request.get("applicationComponentNodeName").asText());
        assertEquals("web-reuse", request.get("reuseNodeName").asText());
        assertEquals(installDir.toString(), request.get("installDir").asText());
        assertTrue(request.get("initialAgentRegistrationAttempt").asBoolean());
        JsonNode metaInfo = request.get("nodeMetaInfo");
        assertEquals("owner=me", pair(metaInfo.get(0)));
        // The configured pairs come first, then the process id; later entries are checked only for
        // presence.
        assertEquals("ProcessID=" + ProcessHandle.current().pid(), pair(metaInfo.get(1)));
        assertTrue(metaInfo.toString().contains("{\"name\":\"cloudInstanceId\",\"value\":\"i-0123\"}"), metaInfo.toString());
        assertTrue(metaInfo.toString().contains("{\"name\":\"supportsDevMode\",\"value\":\"true\"}"));
        assertEquals(2, request.get("tags").get("tags").size());
        assertTrue(request.get("tags").toString().contains("\"key\":\"team\",\"value\":\"core\""));
        assertTrue(request.get("vmSystemProperties").toString().contains("{\"name\":\"h6.test.db.password\",\"value\":\"****\"}"));

        assertEquals(42, channel.getNodeID());
        assertEquals(5, channel.getComponentID());
        // The stub's timestamp is one hour ahead, so the adjustment should be about 3,600,000 ms,
        // with 5 s allowed for the round trip.
        long skewed = skewHandler.adjustWithSkew(System.currentTimeMillis()) - System.currentTimeMillis();
        assertTrue(Math.abs(skewed - HOUR) < 5000, "skew " + skewed);
        assertEquals("[{\"name\":\"e\"}]", channel.getLastControllerAnswer().get("errorPages").toString());
        // The node id is also written to a persistence file under installDir and read back by node
        // name.
        assertEquals(42, JVMProcessPersistenceFile.read(installDir.toString(), "node1", new RecordingLogger()).getNodeID());
        assertEquals(List.of(3, 7), limits);

        nodeProperties = "{\"limit\":\"9\"}";
        // The second call is a refresh: it is no longer an initial attempt and carries no meta
        // info.
        channel.register();

        JsonNode refresh = requests.get(1);
        assertFalse(refresh.get("initialAgentRegistrationAttempt").asBoolean());
        assertNull(refresh.get("nodeMetaInfo"));
        assertEquals("node1", refresh.get("applicationComponentNodeName").asText());
        assertEquals(List.of(3, 7, 9), limits);
    }

    @Test
    void deadControllerLeavesTheNodeUnregistered() {
        AgentSystemProperties settings = new AgentSystemProperties(new RecordingLogger()) {{
            controllerHost = "127.0.0.1";
            // Port 1 on the loopback address is expected to give no answer.
            controllerPort = 1;
            applicationName = "shop";
            tierName = "web";
            containerIdEnabled = false;
        }};
        ConfigurationChannel[] holder = new ConfigurationChannel[1];
        ConfigurationChannel channel = new ConfigurationChannel(settings, new ControllerHttpClient(settings),
                new CloudInstanceIdGetter(null), new SensitiveDataScrubber(), new ControllerTimeSkewHandler(),
                new ConfigManager(() -> holder[0]), AgentSchedulerManager::getAgentGlobalScheduler, installDir.toString());

        channel.register();

        // A failed call leaves the node id at 0 and keeps no controller answer.
        assertEquals(0, channel.getNodeID());
        assertNull(channel.getLastControllerAnswer());
    }

    private static String pair(JsonNode pair) {
        return pair.get("name").asText() + "=" + pair.get("value").asText();
    }

    /**
     * Port 0 picks a free port, which both the metadata URL and the controller settings then use.
     */
    private void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/latest/meta-data/instance-id", exchange -> {
            byte[] id = "i-0123".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, id.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(id);
            }
        });
        server.createContext("/controller/register", exchange -> {
            requests.add(mapper.readTree(exchange.getRequestBody()));
            // The timestamp is set an hour ahead of local time to produce a measurable skew.
            // nodeProperties is read on each request, so changing the field changes the next
            // answer.
            byte[] answer = ("{\"nodeId\":42,\"componentId\":5,\"nodeName\":\"node1\",\"timestamp\":"
                    + (System.currentTimeMillis() + HOUR) + ",\"nodeProperties\":" + nodeProperties
                    + ",\"errorPages\":[{\"name\":\"e\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }
}
