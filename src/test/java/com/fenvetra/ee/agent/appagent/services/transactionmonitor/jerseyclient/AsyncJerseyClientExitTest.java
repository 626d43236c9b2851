/*
 * Tests the async Jersey client exit, start and end interceptors against a MonitorFixture for
 * "Shop". The first test binds the interceptors, applies the Jersey rule set through a
 * ByteBuddy-installed agent, and sends two real async GETs: one to a local HttpServer and one to a
 * port that refuses connections. It checks the header received, the callback's transaction, the
 * snapshot exit calls and the backend metrics. The second test calls the interceptors directly on
 * Request objects, completing each on another thread. It shows an exit is tied to its completion
 * only after the registrar holds an ID for the Jersey exit point.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.InvocationCallback;
import jakarta.ws.rs.core.Response;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class AsyncJerseyClientExitTest {

    /**
     * A request as JerseyClientReflector reads one: its URI, its headers, its request context.
     */
    public static class Request {
        public final URI requestUri;
        /**
         * Header values are lists, as the reflector reads and writes them. The second test expects
         * one correlation value after two writes.
         */
        public final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();

        Request(String uri) {
            requestUri = URI.create(uri);
        }

        public Map<String, List<Object>> getHeaders() {
            return headers;
        }

        /**
         * Returns itself, so the request is also its own request context.
         */
        public Request getRequestContext() {
            return this;
        }
    }

    /**
     * JUnit 5 builds a new instance for each test method by default, so every test gets fresh
     * fixture, registrar and interceptors.
     */
    final MonitorFixture agent = new MonitorFixture("Shop");
    /**
     * Read on every post. Whether it is set when the registrar runs decides if a registration gets
     * an answer.
     */
    volatile boolean controllerAnswers = true;
    final AsyncExitADDRegistrar registrar = new AsyncExitADDRegistrar(new ControllerHttpClient(new AgentSystemProperties(null) {
    }) {
        @Override
        public JsonNode post(String path, Object body) {
            // When answering, the reply maps "Jersey Async Client" to 4. Otherwise it is null.
            return controllerAnswers ? new ObjectMapper().createObjectNode().put("Jersey Async Client", 4) : null;
        }
    }, AgentSchedulerManager.getAgentGlobalScheduler());
    final AsyncExitADDRegInfoRegistry registry = new AsyncExitADDRegInfoRegistry();
    /**
     * One reflector is shared by the three interceptors and by the test.
     */
    final JerseyClientReflector reflector = new JerseyClientReflector();
    final AsyncJerseyClientExitPointInterceptor exit = new AsyncJerseyClientExitPointInterceptor(new AFTEPConstructorArgs(agent.monitor),
            new SensitiveDataScrubber(), agent.txCorrelator, registrar, registry, reflector);
    final AsyncJerseyClientExitStartInterceptor start = new AsyncJerseyClientExitStartInterceptor(
            new ATEPConstructorArgs(agent.monitor, agent.traceContextConfiguration), reflector);
    final AsyncJerseyClientExitEndInterceptor end = new AsyncJerseyClientExitEndInterceptor(new AFTEPConstructorArgs(agent.monitor),
            registrar, new SensitiveDataScrubber(), registry, reflector);

    AsyncJerseyClientExitTest() {
        new TransactionMonitoringService(agent.monitor);
    }

    /**
     * A registration run is done first, so the exit point has an answer before any request is
     * sent.
     */
    @Test
    void asyncJerseyRequestsAreExitCallsOfTheCallingTransactionCompletedOnAnotherThread() throws Exception {
        registrar.getRegisteredIdOrQueueForRegistration(registry.getJerseyAddRegInfo());
        registrar.run();
        // Each instance is bound before the rule set is applied, the in-process activity
        // interceptors included.
        for (AFastTrackedMethodInterceptor interceptor : new AFastTrackedMethodInterceptor[]{exit, start, end,
                new ActivityInProcessProducerInterceptor(agent.monitor), new ActivityInProcessConsumerInterceptor(agent.monitor)}) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
        }
        // ByteBuddyAgent.install attaches an Instrumentation to the running JVM, through which the
        // rule set is applied to the Jersey classes.
        new BCIEngineService(ByteBuddyAgent.install()).applyRuleSet(new AsyncJerseyClientRules().getRuleSet());
        List<String> received = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stock", exchange -> {
            // getFirst gives null when the header was not sent.
            received.add(exchange.getRequestHeaders().getFirst(CorrelationHeader.HEADER_NAME));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String backend = "127.0.0.1:" + server.getAddress().getPort();
        Client client = ClientBuilder.newClient();
        List<Object> inCallback = new CopyOnWriteArrayList<Object>();
        try {
            ICurrentTransactionContext ctc = agent.monitor.startTransaction("/checkout", BusinessTransactionType.SERVLET);
            // Waiting on the future keeps the transaction open until the response arrives. The
            // callback records the transaction current on its own thread.
            client.target("http://" + backend + "/stock").request().async().get(new InvocationCallback<Response>() {
                public void completed(Response response) {
                    inCallback.add(agent.monitor.getCurrentTransaction());
                }

                public void failed(Throwable throwable) {
                }
            }).get(10, TimeUnit.SECONDS);
            // Port 1 refuses the connection, so the future fails and get throws
            // ExecutionException.
            assertThrows(ExecutionException.class, () -> client.target("http://127.0.0.1:1/stock").request().async().get()
                    .get(10, TimeUnit.SECONDS));
            agent.monitor.endTransaction(null);

            assertEquals(ctc.getRequestGUID(), CorrelationHeader.parse(received.get(0)).getRequestGUID());
            assertEquals(List.of(ctc), inCallback, "the callback runs in the calling transaction");
            List<SnapshotExitCall> exitCalls = ctc.getSnapshot().getExitCalls();
            assertEquals(List.of(backend, "127.0.0.1:1"), List.of(exitCalls.get(0).getBackendName(), exitCalls.get(1).getBackendName()));
            assertNull(exitCalls.get(0).getErrorDetails());
            assertTrue(exitCalls.get(1).getErrorDetails().contains("Connection refused"), exitCalls.get(1).getErrorDetails());
            Map<String, Long> counts = counts();
            assertEquals(1L, counts.get("Backends|HTTP|" + backend + "|Average Response Time (ms)"));
            assertEquals(1L, counts.get("Backends|HTTP|127.0.0.1:1|Errors per Minute"));
        } finally {
            client.close();
            server.stop(0);
        }
    }

    @Test
    void anExitIsCorrelatedToItsCompletionOnlyOnceItsExitPointHasAnId() throws Exception {
        // Without an answer the registrar gets no ID, so the first exit is not correlated to its
        // completion.
        controllerAnswers = false;
        ICurrentTransactionContext ctc = agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        Request unregistered = new Request("http://stock.local/items?id=1");
        // Start before exit here, and exit before start for the second request, so both orders are
        // covered.
        begin(true, unregistered);
        completeOnAnotherThread(unregistered, null);

        controllerAnswers = true;
        // This registration run gets an answer.
        registrar.run();
        Request registered = new Request("http://stock.local/items?id=2");
        begin(false, registered);
        // Writes the existing header value again through the reflector. The list is still expected
        // to hold a single value.
        reflector.addCorrelationHeader(registered, registered.headers.get(CorrelationHeader.HEADER_NAME).get(0) + "");
        completeOnAnotherThread(registered, new IOException("refused"));
        agent.monitor.endTransaction(null);

        assertEquals(1, registered.headers.get(CorrelationHeader.HEADER_NAME).size());
        assertEquals("/cart", CorrelationHeader.parse((String) registered.headers.get(CorrelationHeader.HEADER_NAME).get(0)).getBtName());
        SnapshotExitCall exitCall = ctc.getSnapshot().getExitCalls().get(1);
        // The detail string gains the default port 80.
        assertEquals("http://stock.local:80/items?id=2", exitCall.getDetailString());
        assertEquals("java.io.IOException: refused", exitCall.getErrorDetails());
        assertEquals("Async=true", exitCall.getProperties()[0].toString());
        Map<String, Long> counts = counts();
        // Both exits count as calls, but only the correlated completion counts a response time and
        // an error.
        assertEquals(2L, counts.get("Backends|HTTP|stock.local:80|Calls per Minute"));
        assertEquals(1L, counts.get("Backends|HTTP|stock.local:80|Average Response Time (ms)"), "only the correlated completion");
        assertEquals(1L, counts.get("Backends|HTTP|stock.local:80|Errors per Minute"));
        // Null and empty parameter arrays give no request context.
        assertNull(reflector.getRequestContext(null));
        assertNull(reflector.getRequestContext(new Object[0]));
    }

    /**
     * The exit and start interceptors on the submitting method, in either order.
     */
    private void begin(boolean startFirst, Request request) {
        // The request is the first parameter, as the interceptors read it.
        Object[] params = {request, null};
        if (startFirst) {
            start.onMethodBeginTracked(null, "ClientRuntime", "submit", params, 0);
        }
        // The state from the exit's begin is handed to its end.
        Object state = exit.onMethodBeginTracked(null, "ClientRuntime", "submit", params, 0);
        if (!startFirst) {
            start.onMethodBeginTracked(null, "ClientRuntime", "submit", params, 0);
        }
        exit.onMethodEndTracked(state, null, "ClientRuntime", "submit", params, null, null, 0);
    }

    /**
     * Runs the end interceptor on a new thread and joins it, so the completion is off the
     * transaction's thread but finished before the test goes on.
     */
    private void completeOnAnotherThread(Request request, Throwable failure) throws InterruptedException {
        Thread thread = new Thread(() -> end.onMethodBeginTracked(null, "ClientRuntime", "processFailure",
                new Object[]{request, failure, null}, 0));
        thread.start();
        thread.join();
    }

    private Map<String, Long> counts() {
        Map<String, Long> counts = new HashMap<String, Long>();
        // collectAndReset clears the registry, so each call sees only metrics recorded since the
        // last one.
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            counts.put((String) metric.get("name"), (Long) metric.get("count"));
        }
        return counts;
    }
}
