/*
 * End-to-end check of the PHP proxy. A stub controller on an ephemeral HTTP port records every
 * posted body and answers with fixed transaction, error and backend settings. System properties
 * point AgentProxyService.main at it and at a free TCP port. The test then sends ZeroMQ protobuf
 * requests to the proxy: first it polls for the translated configuration, then it sends
 * transaction reports and polls the recorded posts for the resulting metrics.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.PHPAgentProtobufs.*;
import appdynamics.pb.PHPAgentProtobufs.Error;
import appdynamics.pb.PHPAgentProtobufs.Error.PhpErrorThreshold;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.zeromq.*;

import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static appdynamics.pb.PHPAgentProtobufs.Error.PhpErrorThreshold.*;
import static org.junit.jupiter.api.Assertions.*;

class AgentProxyServiceTest {

    @Test
    void registersAsPhpAgentTranslatesTheConfigurationAndReportsPhpMetrics() throws Exception {
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer controller = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        controller.createContext("/controller/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes()));
            // The PHP_CLI rule Cron, the WARNING threshold and the MySQL DB backend are the values
            // asserted after translation.
            byte[] answer = ("{\"nodeId\":3,\"transactionConfig\":{\"PHP_CLI\":{\"customRules\":[{\"name\":\"Cron\",\"matchValue\":\"cron\"}]}},"
                    + "\"errorConfig\":{\"errorThreshold\":\"WARNING\"},\"backendConfig\":{\"DB\":[{\"name\":\"MySQL\"}]}}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        controller.start();
        // Binding port 0 and then closing the socket yields a port number the proxy can take for
        // its request socket.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Name/value pairs, applied below and cleared in the finally block; a metrics interval of
        // 1 keeps the wait for metric posts short.
        String[] settings = {"appdynamics.controller.hostName", "127.0.0.1", "appdynamics.controller.port", "" + controller.getAddress().getPort(),
                "appdynamics.agent.applicationName", "shop", "appdynamics.agent.tierName", "php", "appdynamics.agent.metrics.interval", "1",
                ProxyConstants.PROXY_TCP_REQUEST_PORT_PROP, "" + port};
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        try (ZContext context = new ZContext()) {
            Thread proxy = new Thread(() -> AgentProxyService.main(new String[0]));
            // Daemon, so a proxy whose main never returns does not keep the JVM alive.
            proxy.setDaemon(true);
            proxy.start();
            ConfigResponse config = ConfigResponse.getDefaultInstance();
            // Up to 100 polls, 100 ms apart; the default answer lacks Cron until the controller's
            // settings have been applied.
            for (int i = 0; i < 100 && !config.getTxConfig().toString().contains("Cron"); i++) {
                Thread.sleep(100);
                config = ask(context, port, ProxyRequest.newBuilder().setConfigRequest(ConfigRequest.getDefaultInstance()));
            }
            // The PHP_CLI rule arrives as entry point type 4.
            assertEquals(4, config.getTxConfig().getMatchPointConfigs(0).getEntryPointType());
            assertEquals(WARNING, config.getErrorConfig().getPhpErrorThreshold());
            assertEquals("MySQL", config.getBackendConfig().getPhpDefinition().getDbBackendConfig(0).getName());

            // Three cron.php reports of type 4, with times 300+100+200 = 600 ms and memory 2048,
            // 4096 and 1024; the type-6 report with 8192 must not count. The answer is parsed but
            // unused.
            ask(context, port, ProxyRequest.newBuilder().addTransactions(report(4, 300, 2048).addErrors(error(WARNING)))
                    .addTransactions(report(4, 100, 4096).addErrors(error(ERROR)).addErrors(error(NOTICE)))
                    .addTransactions(report(4, 200, 1024).addErrors(Error.getDefaultInstance())).addTransactions(report(6, 100, 8192)));
            String metrics = "";
            for (int i = 0; i < 100 && !metrics.contains("Memory"); i++) {
                Thread.sleep(100);
                metrics = String.join("\n", posts);
            }
            // The first post is the registration, carrying the PHP agent type.
            assertTrue(posts.get(0).contains("\"agentType\":\"PHP_APP_AGENT\""));
            // no delegate takes NODEJS_WEB (6); an error without a threshold has no key
            for (String metric : new String[]{"cron.php|PHP Max Request Memory Size\",\"count\":3,\"sum\":7168,\"min\":1024,\"max\":4096",
                    "cron.php|Calls per Minute\",\"count\":3,", "cron.php|Average Response Time (ms)\",\"count\":3,\"sum\":600,",
                    "cron.php|Errors per Minute\",\"count\":2,", "Errors|PHP Warnings|Errors per Minute\",\"count\":1,",
                    "Errors|PHP Errors|Errors per Minute\",\"count\":1,", "Errors|PHP Notices|Errors per Minute\",\"count\":1,"}) {
                // Max memory gives count 3, sum 2048+4096+1024 = 7168, min 1024 and max 4096. BT
                // errors count 2, matching the first two reports, because the third report's only
                // error is a default instance.
                assertTrue(metrics.contains(metric), metrics);
            }
        } finally {
            controller.stop(0);
            for (int i = 0; i < settings.length; i += 2) {
                System.clearProperty(settings[i]);
            }
        }
    }

    private static TransactionReport.Builder report(int entryPointType, long millis, long maxMemory) {
        return TransactionReport.newBuilder().setEntryPointType(entryPointType).setBtName("cron.php").setResponseTimeMs(millis)
                .setBtMetrics(BTMetrics.newBuilder().setMaxRequestMemorySize(maxMemory));
    }

    private static Error error(PhpErrorThreshold threshold) {
        return Error.newBuilder().setPhpErrorThreshold(threshold).build();
    }

    /**
     * A request on a new REQ socket, sent again on another when no answer comes within 3 s.
     */
    private static ConfigResponse ask(ZContext context, int port, ProxyRequest.Builder request) throws Exception {
        // A REQ socket must receive before it can send again, so an attempt that times out (recv
        // gives null) is retried on a fresh socket, up to five attempts.
        byte[] answer = null;
        for (int attempt = 0; answer == null && attempt < 5; attempt++) {
            ZMQ.Socket socket = context.createSocket(SocketType.REQ);
            socket.setReceiveTimeOut(3000);
            socket.connect("tcp://127.0.0.1:" + port);
            socket.send(request.build().toByteArray(), 0);
            answer = socket.recv(0);
            context.destroySocket(socket);
        }
        return ConfigResponse.parseFrom(answer);
    }
}
