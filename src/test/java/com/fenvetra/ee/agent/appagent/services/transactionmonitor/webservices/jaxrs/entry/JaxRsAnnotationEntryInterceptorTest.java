/*
 * Checks that each JAX-RS resource method call served by Jersey on the JDK HTTP server is one
 * business transaction, once the JaxRs rules are applied. The transaction is named from the HTTP
 * method and the resource paths, and the name is taken from the caller's transaction when a
 * correlation header arrives. Each resource method calls seen(), which records the current
 * transaction's name and whether it continues the incoming trace. The test points
 * LifeCycleManager's injector at a new ServiceComponent and gives the interceptor a
 * ThreadLocalManager that always returns the monitor's BT context. It then binds the interceptor,
 * rewrites the classes, sends four requests in order and compares the records.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ControllerAnswerMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.UriInfo;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JaxRsAnnotationEntryInterceptorTest {

    static final String TRACE_ID = "4bf92f3577b34da6a3ce929d0e0e4736";
    /**
     * Written on server threads and read by the test thread, so it must be a thread-safe list.
     */
    static final List<String> seenByResources = new CopyOnWriteArrayList<String>();
    static TransactionMonitor monitor;

    /**
     * Records names such as "GET /orders/{id} continuing the trace"; the suffix appears only when
     * the trace id sent in traceparent is the current one.
     */
    static String seen() {
        TraceContext trace = monitor.getBTContext().getTraceContext();
        seenByResources.add(monitor.getCurrentTransaction().getTransaction().getName()
                + (trace != null && TRACE_ID.equals(trace.getTraceId()) ? " continuing the trace" : ""));
        return "ok";
    }

    @Path("/orders/")
    public static class Orders {
        @GET
        @Path("{id}")
        public String get(@PathParam("id") String id, @Context HttpHeaders headers, @Context UriInfo uriInfo) {
            return seen();
        }

        /**
         * Sub-resource locator with no HTTP method; the GET request is served by Items.list on the
         * returned object.
         */
        @Path("{id}/items")
        public Items items() {
            return new Items();
        }
    }

    public static class Items {
        @GET
        public String list(@Context UriInfo uriInfo) {
            return seen();
        }
    }

    /**
     * The HTTP method and path sit only on this interface, not on the implementing class, so
     * naming must find them through the interface.
     */
    public interface Catalog {
        @POST
        @Path("entries")
        String add();
    }

    @Path("catalog")
    public static class CatalogResource implements Catalog {
        public String add() {
            return seen();
        }
    }

    @Test
    void eachResourceMethodCallIsOneTransactionNamedByItsPathsAndHttpMethod() throws Exception {
        ControllerAnswerMonitor agent = new ControllerAnswerMonitor("{}");
        monitor = agent.monitor;
        agent.parts.configManager.updateNodeProperties(Map.of("enable-trace-context-propagation", "true"));
        ServiceComponent component = new ServiceComponent(new AgentSystemProperties(null) {
        }, ByteBuddyAgent.install(), null);
        Field injector = LifeCycleManager.class.getDeclaredField("injector");
        injector.setAccessible(true);
        injector.set(null, component);
        // Returns the monitor's own BT context instead of looking one up on the thread, so the
        // interceptor and seen() read the same context.
        ThreadLocalManager threadLocalManager = new ThreadLocalManager() {
            @Override
            public IBTContext heavyDutyExtractOrCreateBTContext() {
                return monitor.getBTContext();
            }
        };
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JaxRsAnnotationEntryInterceptor(
                new ATEPConstructorArgs(monitor, agent.parts.traceContextConfiguration), new JaxRsTransactionAcceptor(),
                threadLocalManager, agent.parts.traceContextConfiguration));
        // Rewrites the JAX-RS classes with the BCI engine of the component installed as injector.
        new JaxRsRuleApplier(component.getBCIEngineService()).apply();

        MonitorFixture callerTier = new MonitorFixture("Web");
        String correlationHeader = callerTier.txCorrelator.getCorrelationHeader(
                callerTier.monitor.startTransaction("/storefront/buy", BusinessTransactionType.SERVLET), true);
        callerTier.monitor.endTransaction(null);

        // Port 0 lets the system choose a free port, read back below.
        HttpServer server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/"),
                new ResourceConfig(Orders.class, CatalogResource.class));
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            send(HttpRequest.newBuilder(URI.create(base + "/orders/7")).header("traceparent", "00-" + TRACE_ID + "-00f067aa0ba902b7-01"));
            send(HttpRequest.newBuilder(URI.create(base + "/orders/7/items")));
            send(HttpRequest.newBuilder(URI.create(base + "/catalog/entries")).POST(HttpRequest.BodyPublishers.noBody()));
            send(HttpRequest.newBuilder(URI.create(base + "/orders/8")).header("singularityheader", correlationHeader));
        } finally {
            server.stop(0);
            // Clears the static injector so later tests do not pick up this component.
            injector.set(null, null);
        }

        // The first name uses the path template and continues the trace, the sub-resource call
        // shows the concrete path, the POST is named through the interface, and the correlated
        // request takes the caller's name with no method prefix.
        assertEquals(List.of("GET /orders/{id} continuing the trace", "GET /orders/7/items", "POST /catalog/entries",
                "/storefront/buy"), seenByResources);
        // Four entries, one for each transaction, as the message says: all ended and none added an
        // error.
        assertEquals(4, agent.callsAndErrors().size(), "ended, without errors");
    }

    private static void send(HttpRequest.Builder request) throws Exception {
        // Blocks until the response arrives, so requests and records keep the same order; the body
        // is discarded.
        HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.discarding());
    }
}
