// Stand-in for the Kubernetes API server, for trying the agent's container id lookup
// (APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE=kubeapi) outside a cluster.
//
//   java stubs/kubeapi/KubeApi.java <port> <pods file> <service account dir>
//
// At start it makes a self-signed certificate with the JDK's keytool (for localhost, 127.0.0.1 and
// kubernetes.default.svc) and writes it as <service account dir>/ca.crt, the file the agent trusts;
// the bearer token it accepts is the first line of <service account dir>/token. It then answers
// over HTTPS GET /api/v1/namespaces/<namespace>/pods/<name>: 401 without that token, 404 when the
// pods file has no container of that pod, else the pod (compact JSON, as the API server sends it
// to a program) with one entry per container in status.containerStatuses.
// The pods file is read again on every request; each line is
//   <namespace> <pod name> <container name> <runtime>://<container id>
// blank lines and lines starting with # are skipped. One line is printed per request.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public class KubeApi {

    private static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java stubs/kubeapi/KubeApi.java <port> <pods file> <service account dir>");
            System.exit(2);
        }
        Path podsFile = Path.of(args[1]);
        Path accountDir = Path.of(args[2]);
        String token = Files.readAllLines(accountDir.resolve("token")).get(0).trim();

        Path keyStore = Files.createTempDirectory("kubeapi").resolve("kubeapi.p12");
        keytool("-genkeypair", "-alias", "kubeapi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=kubernetes", "-ext", "san=dns:localhost,ip:127.0.0.1,dns:kubernetes.default.svc",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", "kubeapi", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                "-file", accountDir.resolve("ca.crt").toString());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        server.createContext("/", exchange -> answer(exchange, podsFile, token));
        server.start();
        System.out.println("Kubernetes API stand-in on https port " + server.getAddress().getPort() + ", pods from " + podsFile
                + ", certificate written to " + accountDir.resolve("ca.crt"));
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
    }

    private static SSLContext sslContext(Path keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, Path podsFile, String token) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        int code;
        String body;
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            body = status(401, "Unauthorized", "Unauthorized", null);
        } else if (!exchange.getRequestMethod().equals("GET") || parts.length != 7 || !path.startsWith("/api/v1/namespaces/")
                || !parts[5].equals("pods")) {
            code = 404;
            body = status(404, "NotFound", "the server could not find the requested resource", null);
        } else {
            String pod = pod(podsFile, parts[4], parts[6]);
            code = pod == null ? 404 : 200;
            body = pod == null ? status(404, "NotFound", "pods \\\"" + parts[6] + "\\\" not found", parts[6]) : pod;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + code + " " + body);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String status(int code, String reason, String message, String podName) {
        String details = podName == null ? "" : ",\"details\":{\"name\":\"" + podName + "\",\"kind\":\"pods\"}";
        return "{\"kind\":\"Status\",\"apiVersion\":\"v1\",\"metadata\":{},\"status\":\"Failure\",\"message\":\"" + message
                + "\",\"reason\":\"" + reason + "\"" + details + ",\"code\":" + code + "}";
    }

    /**
     * The pod with its containers from the pods file, or null when it has none.
     */
    private static String pod(Path podsFile, String namespace, String name) throws IOException {
        List<String> containers = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        for (String line : Files.readAllLines(podsFile)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#") && f[0].equals(namespace) && f[1].equals(name)) {
                containers.add("{\"name\":\"" + f[2] + "\",\"image\":\"" + f[2] + ":latest\"}");
                statuses.add("{\"name\":\"" + f[2] + "\",\"state\":{\"running\":{\"startedAt\":\"2024-01-01T00:00:00Z\"}},"
                        + "\"lastState\":{},\"ready\":true,\"restartCount\":0,\"image\":\"" + f[2] + ":latest\",\"imageID\":\"\","
                        + "\"containerID\":\"" + f[3] + "\",\"started\":true}");
            }
        }
        if (containers.isEmpty()) {
            return null;
        }
        return "{\"kind\":\"Pod\",\"apiVersion\":\"v1\",\"metadata\":{\"name\":\"" + name + "\",\"namespace\":\"" + namespace + "\"},"
                + "\"spec\":{\"containers\":[" + String.join(",", containers) + "]},"
                + "\"status\":{\"phase\":\"Running\",\"containerStatuses\":[" + String.join(",", statuses) + "]}}";
    }
}
