package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ContainerInfoClusterAgentApiServiceTest {

    private static final String ID = "4f1c2a3b5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708";

    private final List<String> queries = new CopyOnWriteArrayList<>();
    /** status codes to answer, in turn; 200 with the id once none is left */
    private final Deque<Integer> codes = new ArrayDeque<>();
    private HttpServer server;

    @BeforeEach
    void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/containerid", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            Integer code = codes.poll();
            byte[] body = (code == null ? "{\"containerID\":\"" + ID + "\"}" : "{\"error\":\"status " + code + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code == null ? 200 : code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    private String extractContainerId() {
        return extractContainerId("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE", "APPDYNAMICS_CONTAINER_NAME", "namespace");
    }

    /** with the address, container name and namespace stored under the keys given */
    private String extractContainerId(String serviceKey, String containerNameKey, String namespaceKey) {
        Map<String, String> props = new HashMap<>();
        props.put(serviceKey, "127.0.0.1:" + server.getAddress().getPort());
        props.put("HOSTNAME", "checkout-7d9f");
        props.put(containerNameKey, "app");
        props.put(namespaceKey, "shop");
        ContainerInfoClusterAgentApiService service = new ContainerInfoClusterAgentApiService();
        service.setPropertiesMap(props);
        service.setApiConnector(new ClusterAgentAPIConnector(props));
        return service.extractContainerId();
    }

    @Test
    void containerIdOfThePodsContainer() {
        assertEquals(ID, extractContainerId());
        assertEquals(List.of("podname=checkout-7d9f&containername=app&namespace=shop"), queries);

        ContainerInfoClusterAgentApiService service = new ContainerInfoClusterAgentApiService();
        assertEquals(ID, service.parseResponse("{\"containerID\":\"docker://" + ID + "\"}"));
        assertNull(service.parseResponse("Unauthorized: token expired"));
        assertNull(service.parseResponse("{\"containerID\":null}"));
    }

    @Test
    void addressAndContainerNameFromSystemProperties() {
        assertEquals(ID, extractContainerId("appdynamics.containerinfo.fetch.service", "appdynamics.container.name",
                "appdynamics.pod.namespace"));
        assertEquals(List.of("podname=checkout-7d9f&containername=app&namespace=shop"), queries);
    }

    @Test
    void failedAnswerIsRetried() {
        codes.add(500);
        assertEquals(ID, extractContainerId());
        assertEquals(2, queries.size());
    }

    @Test
    void unauthorizedAndForbiddenAreFinalAnswers() {
        codes.add(401);
        codes.add(403);
        assertNull(extractContainerId());
        assertEquals(1, queries.size());
        assertNull(extractContainerId());
        assertEquals(2, queries.size());
    }
}
