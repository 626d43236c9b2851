// The cloud metadata service stand-in: answers the instance id path with the id given at start,
// as a cloud's metadata service tells an instance which one it is.
//
// Run:   java stubs/cloudmetadata/CloudMetadata.java <port> <instance-id>
//
// GET /latest/meta-data/instance-id   answers <instance-id> as plain text; any other path is 404.
// The agent asks it when its setting appdynamics.cloud.metadata.url (APPDYNAMICS_CLOUD_METADATA_URL)
// is http://localhost:<port>. It prints one line per request: "path status".

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CloudMetadata {

    private static final String INSTANCE_ID_PATH = "/latest/meta-data/instance-id";

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/cloudmetadata/CloudMetadata.java <port> <instance-id>");
            System.exit(2);
        }
        byte[] instanceId = args[1].getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> answer(exchange, instanceId));
        server.start();
        System.out.println("cloud metadata stand-in on port " + args[0] + ", instance id " + args[1]);
    }

    private static void answer(HttpExchange exchange, byte[] instanceId) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("GET".equals(exchange.getRequestMethod()) && INSTANCE_ID_PATH.equals(path)) {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, instanceId.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(instanceId);
            }
            System.out.println(path + " 200");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            System.out.println(path + " 404");
        }
        System.out.flush();
    }
}
