/*
 * Tests Spring Integration messages as entry transactions: a message sent to a subscribed handler,
 * and a message polled from a queue channel. A message carrying the caller's correlation header
 * continues the caller's transaction; any other message gets one named after the handler or
 * channel bean. The first test binds the interceptors and applies the rules, then records from
 * inside each handler which transaction is current. The second test calls the receive interceptor
 * directly with the marker set. It shows that a new receive ends the previous message's
 * transaction, and that a message whose header cannot be read leaves neither a transaction nor a
 * trace context behind.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.endpoint.PollingConsumer;
import org.springframework.integration.handler.AbstractMessageHandler;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.GenericMessage;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SpringIntegrationRuleApplierTest {

    /**
     * A W3C traceparent of version, trace id, parent id and flags; the trace id part is checked
     * after the receive.
     */
    static final String TRACEPARENT = "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";
    /**
     * Static because the handlers and polling threads add to it. The handler reads the static
     * monitor set by agent().
     */
    static final List<String> handled = new CopyOnWriteArrayList<String>();
    static TransactionMonitor monitor;

    static AbstractMessageHandler recorder(String beanName) {
        AbstractMessageHandler handler = new AbstractMessageHandler() {
            protected void handleMessageInternal(Message<?> message) {
                ICurrentTransactionContext ctc = monitor.getCurrentTransaction();
                // Records the payload with the current transaction's name and request GUID, or
                // null when no transaction is running.
                handled.add(message.getPayload() + " in " + (ctc == null ? null : ctc.getTransaction().getName() + " " + ctc.getRequestGUID()));
            }
        };
        handler.setBeanName(beanName);
        return handler;
    }

    static MonitorFixture agent() {
        MonitorFixture agent = new MonitorFixture("Orders");
        // Stored statically so the recording handlers can read the current transaction.
        monitor = agent.monitor;
        new TransactionMonitoringService(monitor);
        // Both the entry points and trace-context propagation are off unless these properties are
        // set.
        agent.configManager.updateNodeProperties(Map.of("enable-spring-integration-entry-points", "true",
                "enable-trace-context-propagation", "true"));
        return agent;
    }

    static Map<String, Object> calls(MonitorFixture agent) {
        Map<String, Object> calls = new TreeMap<String, Object>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            String name = (String) metric.get("name");
            if (name.endsWith("|Calls per Minute")) {
                // The business transaction name is the second segment of a name ending in Calls
                // per Minute.
                calls.put(name.split("\\|")[1], metric.get("count"));
            }
        }
        return calls;
    }

    @Test
    void handledAndPolledMessagesAreTransactionsThatContinueTheCallers() throws Exception {
        MonitorFixture agent = agent();
        ATEPConstructorArgs args = new ATEPConstructorArgs(monitor, agent.traceContextConfiguration);
        // The interceptors must be bound before the rules are applied.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringIntegrationMessageHandlerEntryInterceptor(args));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new SpringIntegrationReceiveEntryInterceptor(args));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new MessageChannelReceiveEntryMarker(args));
        new SpringIntegrationRuleApplier(new BCIEngineService(ByteBuddyAgent.install())).apply();

        MonitorFixture callerTier = new MonitorFixture("Web");
        ICurrentTransactionContext caller = callerTier.monitor.startTransaction("/checkout", BusinessTransactionType.SERVLET);
        // The header is taken from a transaction on another tier, which is then ended; messages
        // carrying it should continue /checkout with its GUID.
        Map<String, Object> correlated = Map.of("singularityheader", callerTier.txCorrelator.getCorrelationHeader(caller, false));
        callerTier.monitor.endTransaction(null);

        DirectChannel direct = new DirectChannel();
        direct.subscribe(recorder("ordersHandler"));
        // A plain message becomes a transaction named after the handler bean; the correlated one
        // continues the caller's.
        direct.send(new GenericMessage<String>("a"));
        direct.send(new GenericMessage<String>("b", correlated));

        QueueChannel queue = new QueueChannel();
        queue.setBeanName("queuedOrders");
        // Polled messages without a header are named after the channel bean, not the handler.
        queue.send(new GenericMessage<String>("c"));
        queue.send(new GenericMessage<String>("d", correlated));
        queue.send(new GenericMessage<String>("e"));
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        scheduler.initialize();
        PollingConsumer consumer = new PollingConsumer(queue, recorder("queueHandler"));
        consumer.setTaskScheduler(scheduler);
        // A zero receive timeout keeps each poll from blocking on an empty queue.
        consumer.setReceiveTimeout(0);
        consumer.setErrorHandler(Throwable::printStackTrace);
        consumer.afterPropertiesSet();
        consumer.start();
        // Waits up to 100 times 50 ms, five seconds, for all five messages.
        for (int i = 0; i < 100 && handled.size() < 5; i++) {
            Thread.sleep(50);
        }
        scheduler.getScheduledExecutor().shutdown();
        // The polling threads are stopped before the list is checked, so nothing is added after
        // the assertions.
        assertTrue(scheduler.getScheduledExecutor().awaitTermination(5, TimeUnit.SECONDS));

        assertEquals(5, handled.size(), handled.toString());
        assertTrue(handled.get(0).startsWith("a in ordersHandler "));
        assertEquals("b in /checkout " + caller.getRequestGUID(), handled.get(1));
        assertTrue(handled.get(2).startsWith("c in queuedOrders "));
        assertEquals("d in /checkout " + caller.getRequestGUID(), handled.get(3));
        assertTrue(handled.get(4).startsWith("e in queuedOrders "));
        // Cutting the payload letter and space leaves the transaction name and GUID, so different
        // text means different transactions.
        assertNotEquals(handled.get(2).substring(2), handled.get(4).substring(2), "each polled message is its own transaction");
        // a gives ordersHandler 1, b and d give /checkout 2, c and e give queuedOrders 2.
        assertEquals(Map.of("ordersHandler", 1L, "/checkout", 2L, "queuedOrders", 2L), calls(agent));
    }

    @Test
    void aReceiveInTheLoopEndsThePreviousMessagesTransactionAndAFailureLeavesNothingHalfSetUp() {
        MonitorFixture agent = agent();
        SpringIntegrationReceiveEntryInterceptor receive = new SpringIntegrationReceiveEntryInterceptor(
                new ATEPConstructorArgs(monitor, agent.traceContextConfiguration));
        QueueChannel queue = new QueueChannel();
        queue.setBeanName("queuedOrders");
        IBTContext btContext = monitor.getBTContext();
        // The marker makes the interceptor act as if called inside a receive loop, which is what
        // lets a receive end the previous message's transaction.
        btContext.setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(true);

        // Ending a receive that returned a message starts a transaction named after the channel
        // and takes the trace id from traceparent.
        receive.onMethodEndTracked(null, queue, QueueChannel.class.getName(), "receive", new Object[0], null,
                new GenericMessage<String>("c", Map.of("traceparent", TRACEPARENT)), 0);
        ICurrentTransactionContext first = monitor.getCurrentTransaction();
        assertEquals("queuedOrders", first.getTransaction().getName());
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", btContext.getTraceContext().getTraceId());
        // The next receive's begin ends the first message's transaction and returns no state.
        assertNull(receive.onMethodBeginTracked(queue, QueueChannel.class.getName(), "receive", new Object[0], 0));
        assertNull(monitor.getCurrentTransaction());
        assertTrue(first.isTransactionEnded());

        // Its toString throws, so reading the correlation header fails.
        Object unreadable = new Object() {
            public String toString() {
                throw new IllegalStateException("unreadable header");
            }
        };
        receive.onMethodEndTracked(null, queue, QueueChannel.class.getName(), "receive", new Object[0], null,
                new GenericMessage<String>("d", Map.of("traceparent", TRACEPARENT, "singularityheader", unreadable)), 0);
        // The failure leaves no transaction and clears the trace context set from this message's
        // traceparent.
        assertNull(monitor.getCurrentTransaction());
        assertNull(btContext.getTraceContext(), "the failed message's trace context is not left for the next one");
        // The marker is reset so it does not carry over to later use of the shared context.
        btContext.setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(false);
        // Only the first message was counted as a transaction.
        assertEquals(Map.of("queuedOrders", 1L), calls(agent));
    }
}
