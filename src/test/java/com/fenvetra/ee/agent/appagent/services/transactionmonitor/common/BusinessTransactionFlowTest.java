/*
 * Runs one business transaction end to end through real instrumentation. A single local HttpServer
 * serves every path with "{}" and records each request as its path followed by the correlation
 * header if there is one, or by the body if not. The engine instruments Shop so that checkout
 * starts a transaction and send is an exit call. The test then flushes metrics and snapshots once
 * and expects three requests in order: the backend call, the metrics upload and the snapshot
 * upload. The rules are removed and the server is stopped in finally.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.metrics.MetricUploader;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.sun.net.httpserver.HttpServer;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A business transaction with its exit call through the real path: the BCI engine instruments a
 * class of the test's own with an entry and an exit interceptor; the exit goes to a local HTTP
 * backend, and metrics and the snapshot go to a local stand-in of the controller.
 */
public class BusinessTransactionFlowTest {

    public static class Shop {
        /**
         * Captured inside checkout, while the entry interceptor's transaction is current.
         */
        String guidInMdc;

        public String checkout(String backendUrl) throws IOException {
            guidInMdc = ThreadContext.get("AD.requestGUID");
            // A fresh map is passed, so the correlation header that reaches the backend can only
            // have been added by the exit interceptor.
            return send(backendUrl, new HashMap<String, String>());
        }

        public String send(String url, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Copies the map into request headers so that entries added by the interceptor are
            // sent.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Entry interceptor for checkout; the test expects the transaction to be named
     * "BusinessTransactionFlowTest$Shop.checkout".
     */
    public static class ShopEntryInterceptor extends APOJOEntryPointInterceptor {
        public ShopEntryInterceptor(ATEPConstructorArgs args) {
            super(args);
        }

        public String getName() {
            return "test.ShopEntryInterceptor";
        }

        public String getDescription() {
            return "entry.test.Shop";
        }

        public int getInterceptorId() {
            return 0;
        }
    }

    @Test
    void aTransactionWithItsExitCallReachesTheControllerAsMetricsAndASnapshot() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String header = exchange.getRequestHeaders().getFirst(CorrelationHeader.HEADER_NAME);
            // The backend call carries the header and the uploads carry a body, so for example the
            // first entry reads "/inventory " followed by the header value.
            received.add(exchange.getRequestURI().getPath() + " " + (header != null ? header : body));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The declared length matches the "{}" bytes written below.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        BCIEngineService engine = new BCIEngineService(ByteBuddyAgent.install());
        RuleSet ruleSet = null;
        try {
            // An instance initializer in an anonymous subclass points the controller client at the
            // local server.
            ControllerHttpClient controller = new ControllerHttpClient(new AgentSystemProperties(null) {
                {
                    controllerHost = "127.0.0.1";
                    controllerPort = port;
                }
            });
            MonitorFixture agent = new MonitorFixture("Shop", controller);
            // Instances are bound so that both rules reach interceptors wired to this fixture's
            // monitor and correlator.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    new ShopEntryInterceptor(new ATEPConstructorArgs(agent.monitor, agent.traceContextConfiguration)));
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(
                    new UrlExitInterceptor(new AFTEPConstructorArgs(agent.monitor), agent.txCorrelator, false));
            ruleSet = new RuleSet("shop", new HashSet<TransformationRule>(Arrays.asList(
                    new TransformationRule(new MatchClassNameFilter(Shop.class.getName(), new String[]{"checkout"}), ShopEntryInterceptor.class),
                    new TransformationRule(new MatchClassNameFilter(Shop.class.getName(), new String[]{"send"}), UrlExitInterceptor.class))));
            // Shop is already loaded by this point, so applying the set transforms a loaded class.
            engine.applyRuleSet(ruleSet);

            Shop shop = new Shop();
            assertEquals("{}", shop.checkout("http://127.0.0.1:" + port + "/inventory"));
            // Uploads the collected metrics once on this thread, and the snapshot reporter is then
            // flushed the same way.
            new MetricUploader(agent.registry, controller, agent.channel, 60).run();
            agent.rsdReporter.run();

            // The order comes from the calls above: the backend request during checkout, then
            // metrics, then the snapshot.
            assertEquals(3, received.size(), received.toString());
            // Strips the path and the space to get the raw header value.
            CorrelationHeader header = CorrelationHeader.parse(received.get(0).substring("/inventory ".length()));
            assertEquals("BusinessTransactionFlowTest$Shop.checkout", header.getBtName());
            assertNotNull(shop.guidInMdc);
            assertEquals(shop.guidInMdc, header.getRequestGUID());
            assertTrue(received.get(1).startsWith("/controller/metrics "));
            assertTrue(received.get(1).contains("{\"name\":\"Business Transactions|BusinessTransactionFlowTest$Shop.checkout|Calls per Minute\",\"count\":1"));
            assertTrue(received.get(1).contains("{\"name\":\"Backends|HTTP|127.0.0.1:" + port + "|Calls per Minute\",\"count\":1"));
            assertTrue(received.get(2).startsWith("/controller/snapshots "));
            assertTrue(received.get(2).contains("\"requestGUID\":\"" + shop.guidInMdc + "\""));
            assertTrue(received.get(2).contains("\"backendName\":\"127.0.0.1:" + port + "\""));
            assertTrue(received.get(2).contains("\"detailString\":\"http://127.0.0.1:" + port + "/inventory\""));
            // The transaction ended when checkout returned.
            assertNull(agent.monitor.getCurrentTransaction());
        } finally {
            // ruleSet is still null if setup failed before the set was built, and then there is
            // nothing to unapply.
            if (ruleSet != null) {
                engine.unapplyRuleSet(ruleSet);
            }
            server.stop(0);
        }
    }
}
