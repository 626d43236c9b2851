/*
 * Runs the real RESTEasy Reactive client against one local server that serves both as the called
 * backend and as the controller. It checks that calls are reported as asynchronous HTTP exits,
 * each with a correlation header, response time, errors and exit data, and that a node property
 * switches this off and on again. The setup binds all three interceptors, applies the rules, then
 * waits until the async-exit registration has an id from the controller. All later calls run
 * inside their own transaction through callIn. The finally block unapplies the rules and stops the
 * client and server.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor_MembersInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.jboss.resteasy.reactive.client.impl.ClientBuilderImpl;

import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot.bindFastInterceptorInstance;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The real RESTEasy Reactive client; one local server is the called backend ("b") and the controller.
 */
class QuarkusRestClientRuleApplierTest {

    /**
     * Written by the server's handler threads and read by the test thread, hence the copy-on-write
     * list. Each entry is the path followed by either the correlation header or the controller
     * request body.
     */
    final List<String> received = new CopyOnWriteArrayList<String>();
    final Client client = new ClientBuilderImpl().build();
    MonitorFixture agent;
    String backend;

    /**
     * The answer of a call in a transaction of its own, else its failure's cause.
     */
    String callIn(String btName, String url) {
        agent.monitor.startTransaction(btName, BusinessTransactionType.SERVLET);
        try {
            return client.target(url).request().get(String.class);
        } catch (ProcessingException e) {
            return e.getCause().getClass().getSimpleName();
        } finally {
            agent.monitor.endTransaction(null);
        }
    }

    List<String> backendMetrics() {
        List<String> metrics = new ArrayList<String>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            // The host and port are shortened to b, and the first 14 characters, Backends|HTTP|,
            // are cut from the name.
            String name = ((String) metric.get("name")).replace(backend, "b");
            if (name.startsWith("Backends|HTTP|")) {
                metrics.add(name.substring(14) + " " + metric.get("count"));
            }
        }
        // Sorted in natural order so the expected lists do not depend on collection order.
        metrics.sort(null);
        return metrics;
    }

    @Test
    void callsAreAsyncHttpExitsWithHeaderTimeErrorAndSnapshotWhileTheNodePropertyLeavesTheRulesOn() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Controller requests record their body; backend requests record the correlation
            // header, which is null when none was sent.
            received.add(path + " " + (path.startsWith("/controller") ? new String(exchange.getRequestBody().readAllBytes())
                    : exchange.getRequestHeaders().getFirst("singularityheader")));
            // The async-exit registration gets the id 42; every other path answers an empty JSON
            // object.
            byte[] answer = (path.endsWith("/asyncexits") ? "{\"Quarkus Rest Client\": 42}" : "{}").getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        backend = "127.0.0.1:" + port;
        // Anonymous subclass whose initializer points the controller client at the same local
        // server.
        ControllerHttpClient controller = new ControllerHttpClient(new AgentSystemProperties(null) {
            {
                controllerHost = "127.0.0.1";
                controllerPort = port;
            }
        });
        agent = new MonitorFixture("Shop", controller);
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        AsyncExitADDRegInfoRegistry registry = new AsyncExitADDRegInfoRegistry();
        AsyncExitADDRegistrar registrar = new AsyncExitADDRegistrar(controller, AgentSchedulerManager.getAgentGlobalScheduler());
        QuarkusRestClientReflectorUtils utils = new QuarkusRestClientReflectorUtils();
        ATEPConstructorArgs args = new ATEPConstructorArgs(agent.monitor, null);
        // All three interceptors have to be bound before the rules are applied, so the
        // instrumented client finds them.
        bindFastInterceptorInstance(QuarkusRestClientExitInterceptor_Factory.create(
                AFastTransactionExitPointInterceptor_MembersInjector.create(() -> agent.monitor, () -> scrubber), () -> args,
                () -> registry, () -> registrar, () -> agent.txCorrelator, () -> scrubber, () -> utils, NettyConfiguration::new).get());
        bindFastInterceptorInstance(new QuarkusRestClientExitStartInterceptor(utils, args));
        bindFastInterceptorInstance(new QuarkusRestClientExitEndInterceptor(new AFTEPConstructorArgs(agent.monitor), registrar,
                scrubber, registry, utils));
        QuarkusRestClientRuleApplier ruleApplier = new QuarkusRestClientRuleApplier(
                new BCIEngineService(ByteBuddyAgent.install()), agent.configManager);
        ruleApplier.apply();
        // Polls every 10 ms until the registrar holds the id from the controller, so later calls
        // are reported with it.
        while (registrar.getRegisteredIdOrQueueForRegistration(registry.getQuarkusAddRegInfo()) == null) {
            Thread.sleep(10);
        }
        // The registration traffic is dropped so the indexes below count only the calls under
        // test.
        received.clear();
        String inventory = "http://" + backend + "/inventory";
        // Nothing is expected to listen on port 1, so the call fails with a connect exception
        // whose cause is returned by callIn.
        String down = "127.0.0.1:1";
        try {
            assertEquals("{}", callIn("/checkout", inventory));
            assertEquals("AnnotatedConnectException", callIn("/checkout", "http://" + down + "/down"));
            assertEquals(List.of(down + "|Average Response Time (ms) 1", down + "|Calls per Minute 1", down + "|Errors per Minute 1",
                    "b|Average Response Time (ms) 1", "b|Calls per Minute 1"), backendMetrics());
            // Sends the collected exit data to the controller. Index 0 is the /inventory call's
            // header, with the business transaction name URL-encoded. Indexes 1 and 2 are the
            // controller posts, each marked Async.
            agent.rsdReporter.run();
            assertTrue(received.get(0).contains(";btname=%2Fcheckout;"), received.get(0));
            String asyncExit = "\",\"properties\":[{\"name\":\"Async\",\"value\":\"true\"}]";
            assertTrue(received.get(1).contains("/inventory" + asyncExit), received.get(1));
            assertTrue(received.get(2).contains("/down" + asyncExit), received.get(2));

            received.clear();
            agent.configManager.updateNodeProperties(Map.of("quarkus-rest-client-enabled", "false"));
            callIn("/off", inventory);
            // With the rules off no correlation header is sent, and no backend metric follows.
            assertEquals("/inventory null", received.get(0));
            assertEquals(List.of(), backendMetrics());

            agent.configManager.updateNodeProperties(Map.of("quarkus-rest-client-enabled", "true"));
            callIn("/on", inventory);
            // Index 0 still holds the /off call, so the /on call's header is at index 1.
            assertTrue(received.get(1).contains(";btname=%2Fon;"), received.get(1));
            assertEquals(List.of("b|Average Response Time (ms) 1", "b|Calls per Minute 1"), backendMetrics());
        } finally {
            // The rules are unapplied even after a failed assertion, so the instrumentation does
            // not leak into other tests.
            ruleApplier.unapply();
            client.close();
            server.stop(0);
        }
    }
}
