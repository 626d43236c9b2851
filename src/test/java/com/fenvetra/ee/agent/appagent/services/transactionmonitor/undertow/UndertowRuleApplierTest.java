/*
 * Checks that each HTTP request to an embedded Undertow server, once the Undertow rules are
 * applied, runs inside one business transaction. The transaction is named from the first URI
 * segment and ends when the response is sent; a 500 status or a forward to the configured error
 * page counts as an error. The test first binds the three Undertow interceptors to the monitor of
 * a ControllerAnswerMonitor, then rewrites the classes, then serves requests. Route handlers
 * record, in a shared list, which transaction they run in and whether it continues the incoming
 * W3C trace. Requests carry either a traceparent header or the correlation header of a caller
 * tier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ControllerAnswerMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UndertowRuleApplierTest {

    /**
     * Trace id sent in every traceparent header; a handler reports "continuing the trace" only
     * when the monitor's trace context holds this same id.
     */
    static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";
    /**
     * Written by server IO and worker threads and read by the test thread after the server stops,
     * so it must be a thread-safe list; its order follows the order of the requests, because each
     * send blocks until its response arrives.
     */
    static final List<String> seenByHandlers = new CopyOnWriteArrayList<String>();
    /**
     * Set by the test before the server starts and read by every Route on server threads, since
     * Route is static and has no other way to reach the agent.
     */
    static TransactionMonitor monitor;

    /**
     * A route of the application: "shop" answers from a worker thread, "fail" with 500, "pay"
     * shows the error page.
     */
    static class Route implements HttpHandler {
        private final String kind;

        Route(String kind) {
            this.kind = kind;
        }

        public void handleRequest(HttpServerExchange exchange) throws Exception {
            // For "shop" the first call runs on the IO thread; dispatch reruns this handler on a
            // worker thread, where isInIoThread is false, so the record is made only from the
            // worker.
            if (kind.equals("shop") && exchange.isInIoThread()) {
                exchange.dispatch(this);
                return;
            }
            // Null when no transaction is current on this thread; the record then reads "in null",
            // as the static route expects.
            ICurrentTransactionContext ctc = monitor.getCurrentTransaction();
            TraceContext trace = monitor.getBTContext().getTraceContext();
            seenByHandlers.add(kind + " in " + (ctc == null ? null : ctc.getTransaction().getName())
                    + (trace != null && TRACE_ID.equals(trace.getTraceId()) ? " continuing the trace" : ""));
            if (kind.equals("pay")) {
                // Rewrites the URI to the page configured under errorPages and calls a nested
                // handler on the same exchange and thread, so "error page" is recorded in the
                // /checkout transaction and that transaction gets an error.
                exchange.setRequestURI("/error.html");
                new Route("error page").handleRequest(exchange);
                return;
            }
            // Only "fail" answers 500, which the error-code interceptor turns into one error on
            // /fail.
            exchange.setStatusCode(kind.equals("fail") ? 500 : 200);
            exchange.getResponseSender().send(kind);
        }
    }

    @Test
    void eachRequestIsOneTransactionNamedByItsUriAndEndedByItsResponse() throws Exception {
        // URI naming keeps one segment, so "/shop/cart/1" becomes "/shop" and "/checkout/pay"
        // becomes "/checkout"; "/error.html" is matched exactly as the error page.
        ControllerAnswerMonitor agent = new ControllerAnswerMonitor("{\"uriNaming\": {\"uri-length\": \"first-n-segments\", \"segment-length\": \"1\"},"
                + " \"errorPages\": [{\"name\": \"Oops\", \"matchType\": \"EQUALS\", \"matchPattern\": \"/error.html\"}]}");
        monitor = agent.monitor;
        agent.parts.configManager.updateNodeProperties(Map.of("enable-trace-context-propagation", "true"));
        ATEPConstructorArgs args = new ATEPConstructorArgs(monitor, agent.parts.traceContextConfiguration);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new UndertowAsyncEntryStartInterceptor(args, new UndertowReflectorUtils()));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new UndertowAsyncEntryCompletionInterceptor(args));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new UndertowHttpErrorCodeInterceptor(args));
        // Rewrites the Undertow classes only after all three interceptors are bound, so every
        // woven call finds its interceptor.
        new UndertowRuleApplier(new BCIEngineService(ByteBuddyAgent.install())).applyRules();

        MonitorFixture callerTier = new MonitorFixture("Web");
        // Builds the header that a caller in another tier would send for its "/origin"
        // transaction; that transaction is ended at once, and the header alone carries it to the
        // last request.
        String correlationHeader = callerTier.txCorrelator.getCorrelationHeader(
                callerTier.monitor.startTransaction("/origin", BusinessTransactionType.SERVLET), true);
        callerTier.monitor.endTransaction(null);

        // Port 0 lets the system choose a free port, read back below; one IO thread and two
        // workers are enough for the dispatch in Route to change threads.
        Undertow server = Undertow.builder().addHttpListener(0, "127.0.0.1").setIoThreads(1).setWorkerThreads(2)
                .setHandler(Handlers.path().addPrefixPath("/shop", new Route("shop")).addPrefixPath("/static", new Route("static"))
                        .addExactPath("/fail", new Route("fail")).addExactPath("/checkout/pay", new Route("pay")))
                .build();
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
            HttpClient client = HttpClient.newHttpClient();
            for (String path : new String[]{"/shop/cart/1", "/static/site.css", "/fail", "/checkout/pay"}) {
                client.send(HttpRequest.newBuilder(URI.create(base + path)).header("traceparent", "00-" + TRACE_ID + "-00f067aa0ba902b7-01")
                        .build(), HttpResponse.BodyHandlers.ofString());
            }
            // Carries the caller tier's correlation header instead of traceparent, so this request
            // continues "/origin" rather than being named "/shop".
            client.send(HttpRequest.newBuilder(URI.create(base + "/shop/cart/2")).header("singularityheader", correlationHeader).build(),
                    HttpResponse.BodyHandlers.ofString());
        } finally {
            server.stop();
        }

        // Expected records, in request order: shop is named but does not continue the trace,
        // static has no transaction, fail and pay continue the trace, the error page shares
        // /checkout, and the correlated request runs in /origin.
        assertEquals(List.of("shop in /shop", "static in null", "fail in /fail continuing the trace",
                "pay in /checkout continuing the trace", "error page in /checkout continuing the trace",
                "shop in /origin"), seenByHandlers);
        // One call per named transaction; /fail gets an error from its 500 and /checkout from its
        // error page, and static adds no entry.
        Map<String, Object> expected = new TreeMap<String, Object>();
        expected.put("/shop|Calls per Minute", 1L);
        expected.put("/fail|Calls per Minute", 1L);
        expected.put("/fail|Errors per Minute", 1L);
        expected.put("/checkout|Calls per Minute", 1L);
        expected.put("/checkout|Errors per Minute", 1L);
        expected.put("/origin|Calls per Minute", 1L);
        assertEquals(expected, agent.callsAndErrors());
    }
}
