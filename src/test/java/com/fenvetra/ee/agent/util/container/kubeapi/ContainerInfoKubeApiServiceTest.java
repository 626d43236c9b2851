package com.fenvetra.ee.agent.util.container.kubeapi;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

class ContainerInfoKubeApiServiceTest {

    private static final String ID = "4f1c2a3b5d6e7f8091a2b3c4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f708";
    private static final String POD = "{\"kind\":\"Pod\",\"metadata\":{\"name\":\"checkout-7d9f\"},\"status\":{\"phase\":\"Running\","
            + "\"containerStatuses\":[{\"name\":\"sidecar\",\"state\":{\"running\":{\"startedAt\":\"2024-01-01T00:00:00Z\"}},"
            + "\"image\":\"envoy:1.0\",\"containerID\":\"containerd://" + ID.replace('4', 'a') + "\"},"
            + "{\"name\":\"app\",\"ready\":true,\"containerID\":\"containerd://" + ID + "\",\"started\":true}]}}";
    private static final String PASSWORD = "changeit";

    @TempDir
    Path dir;

    private void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
    }

    private HttpsServer startServer(List<String> requests) throws Exception {
        Path keyStorePath = dir.resolve("server.p12");
        keytool("-genkeypair", "-alias", "kubeapi", "-keyalg", "RSA", "-dname", "CN=kubernetes", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keyStorePath.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "kubeapi", "-keystore", keyStorePath.toString(), "-storepass", PASSWORD,
                "-file", dir.resolve("ca.crt").toString());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            boolean authorized = "Bearer sa-token".equals(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (authorized ? POD : "{\"kind\":\"Status\",\"status\":\"Failure\",\"reason\":\"Unauthorized\",\"code\":401}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    void containerIdOfOurContainerFromThePodOverTls() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        HttpsServer server = startServer(requests);
        try {
            Map<String, String> props = new HashMap<>();
            props.put("KUBERNETES_SERVICE_HOST", "127.0.0.1");
            props.put("KUBERNETES_SERVICE_PORT", String.valueOf(server.getAddress().getPort()));
            props.put("HOSTNAME", "checkout-7d9f");
            props.put("APPDYNAMICS_CONTAINER_NAME", "app");
            props.put("APPDYNAMICS_POD_NAMESPACE", "shop");
            props.put("token", "sa-token");
            props.put("ca.crt", dir.resolve("ca.crt").toString());
            ContainerInfoKubeApiService service = new ContainerInfoKubeApiService();
            service.setPropertiesMap(props);
            service.setApiConnector(new KubeAPIConnector(props));
            assertEquals(ID, service.extractContainerId());
            assertEquals(List.of("/api/v1/namespaces/shop/pods/checkout-7d9f"), requests);

            props.put("token", "other-token");
            service.setApiConnector(new KubeAPIConnector(props));
            assertNull(service.extractContainerId(), "401 is a final answer without containerStatuses");
            assertEquals(2, requests.size());

            props.put("APPDYNAMICS_CONTAINER_NAME", "missing");
            assertNull(service.parseResponse(POD));
            props.put("APPDYNAMICS_CONTAINER_NAME", "app");
            assertNull(service.parseResponse(POD.replace("\"containerID\":\"containerd://" + ID + "\",", "")),
                    "a status without its containerID yet does not take the one before it");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void noHttpClientWhenCaCertIsNotACertificate() throws Exception {
        Files.writeString(dir.resolve("ca.crt"), "not a certificate\n");
        Map<String, String> props = new HashMap<>();
        props.put("ca.crt", dir.resolve("ca.crt").toString());
        assertNull(new KubeAPIConnector(props).getHttpClient());
    }
}
