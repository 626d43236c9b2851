/*
 * Runs a Spring Boot web application with the agent's Spring interceptors and checks the
 * calls-per-minute metrics of business transactions and backends. The MVC endpoints /front and
 * /quote make an outbound REST call and an outbound web-service call into the same application,
 * and the /services call is handled by a Spring-WS endpoint. Setup in BeforeAll binds one entry
 * interceptor, two exit interceptors and a REST correlation interceptor, applies the rules, then
 * starts the application on a free port. Each test first sets the node properties, because the
 * fixture and application are shared, and then reads metrics through callsAfter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import jakarta.xml.bind.annotation.XmlRootElement;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.server.endpoint.annotation.Endpoint;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.annotation.RequestPayload;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringWSRuleApplierTest {

    static final String NS = "urn:test:quotes";
    /**
     * Shared by every test and by the endpoints, which read base to call back into the same
     * server.
     */
    static MonitorFixture agent;
    static String base;

    @XmlRootElement(namespace = NS, name = "quote")
    public static class Quote {
        /**
         * Set by the Quotes endpoint; the client reads it from the unmarshalled reply.
         */
        public String symbol;
    }

    @RestController
    public static class Shop {
        @GetMapping("/front")
        public String front() {
            // An outbound REST call to this same server: one HTTP backend exit for /front and, on
            // the server side, a separate /back request.
            return new RestTemplate().getForObject(base + "/back", String.class);
        }

        @GetMapping("/back")
        public String back() {
            return "back";
        }

        @GetMapping("/quote")
        public String quote() throws Exception {
            Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
            marshaller.setClassesToBeBound(Quote.class);
            marshaller.afterPropertiesSet();
            // Marshals an empty quote, sends it to /services, and returns the symbol that the
            // endpoint filled in, so one call makes a web-service exit and a Quotes.quote
            // transaction.
            return ((Quote) new WebServiceTemplate(marshaller).marshalSendAndReceive(base + "/services", new Quote())).symbol;
        }
    }

    @Endpoint
    public static class Quotes {
        /**
         * Matches the request by the namespace and local name of its root element, the same ones
         * that XmlRootElement gives Quote.
         */
        @PayloadRoot(namespace = NS, localPart = "quote")
        @ResponsePayload
        public Quote quote(@RequestPayload Quote quote) {
            quote.symbol = "ACME";
            return quote;
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import({Shop.class, Quotes.class})
    static class Application {
    }

    @BeforeAll
    static void startTheApplicationWithTheAgent() {
        agent = new MonitorFixture("Shop");
        // Wraps the monitor for the correlation interceptor, which takes it through a supplier.
        TransactionMonitoringService service = new TransactionMonitoringService(agent.monitor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringWSInterceptorPost2dot0(
                new ATEPConstructorArgs(agent.monitor, agent.traceContextConfiguration)));
        AFTEPConstructorArgs exitArgs = new AFTEPConstructorArgs(agent.monitor);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringRESTClientInterceptor(exitArgs, new SensitiveDataScrubber()));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringWebServiceClientInterceptor(exitArgs));
        // Whether this interceptor correlates is read through SpringRESTClientConfiguration from
        // the node properties that each test sets.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringRESTClientCorrelationInterceptor(
                () -> service, agent.txCorrelator, new SpringRESTClientConfiguration(agent.configManager)));
        // Classes are rewritten before the application starts, so every request in the tests
        // already runs through the interceptors.
        new SpringWSRuleApplier(new BCIEngineService(ByteBuddyAgent.install())).applyRules();

        // Turns off Spring Boot's logging system so it does not set up logging during the test.
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        ServletWebServerApplicationContext application = (ServletWebServerApplicationContext) SpringApplication.run(
                Application.class, "--server.port=0", "--server.address=127.0.0.1");
        // The port chosen because of server.port=0 is read back from the running web server.
        base = "http://127.0.0.1:" + application.getWebServer().getPort();
    }

    /**
     * Calls per minute of each business transaction and backend, as "Business Transactions|" or
     * "Backends|" name; after the given requests to the application.
     */
    static Map<String, Object> callsAfter(String... paths) throws Exception {
        // Drops metrics from earlier activity, so only the requests below are counted.
        agent.registry.collectAndReset();
        for (String path : paths) {
            // Reading the whole body waits for the response, so requests run one after another.
            try (InputStream in = new URL(base + path).openStream()) {
                in.readAllBytes();
            }
        }
        Thread.sleep(500); // a handler's response is flushed before its transaction ends
        Map<String, Object> calls = new TreeMap<String, Object>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            String name = (String) metric.get("name");
            if (name.endsWith("|Calls per Minute")) {
                calls.put(name.substring(0, name.length() - "|Calls per Minute".length()), metric.get("count"));
            }
        }
        return calls;
    }

    @Test
    void mvcAndWebServiceRequestsAreTransactionsWithTheirRestAndWebServiceExits() throws Exception {
        // Empty node properties leave REST client correlation off, whatever the other test set,
        // since the fixture is shared and the test order is not fixed.
        agent.configManager.updateNodeProperties(Map.of());
        String port = base.substring(base.lastIndexOf(':') + 1);
        Map<String, Object> expected = new TreeMap<String, Object>();
        // Names are the simple binary class name plus the handler method; without correlation,
        // /back is a transaction of its own.
        expected.put("Business Transactions|SpringWSRuleApplierTest$Shop.front", 1L);
        expected.put("Business Transactions|SpringWSRuleApplierTest$Shop.back", 1L);
        expected.put("Business Transactions|SpringWSRuleApplierTest$Shop.quote", 1L);
        expected.put("Business Transactions|SpringWSRuleApplierTest$Quotes.quote", 1L);
        expected.put("Backends|HTTP|127.0.0.1:" + port, 1L);
        expected.put("Backends|WEB_SERVICE|" + base + "/services", 1L);
        assertEquals(expected, callsAfter("/front", "/quote"));
    }

    @Test
    void withRestClientCorrelationOnTheCalledRequestContinuesTheCallersTransaction() throws Exception {
        // With correlation on, the /back request continues the caller's transaction, so it is
        // counted under Shop.front (2 calls) and no Shop.back entry appears, while the HTTP exit
        // is still counted once.
        agent.configManager.updateNodeProperties(Map.of("enable-spring-rest-client-correlation", "true"));
        String port = base.substring(base.lastIndexOf(':') + 1);
        Map<String, Object> expected = new TreeMap<String, Object>();
        expected.put("Business Transactions|SpringWSRuleApplierTest$Shop.front", 2L);
        expected.put("Backends|HTTP|127.0.0.1:" + port, 1L);
        assertEquals(expected, callsAfter("/front"));
    }
}
