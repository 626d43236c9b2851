/*
 * Tests TransactionMonitor end to end through MonitorFixture. The first test runs two fixtures as
 * caller and callee tiers. It checks that the correlation header and traceparent written by the
 * caller make the callee continue the caller's business transaction, and that an unrecognized
 * header leaves the callee to start its own. The second test drives one agent through two /cart
 * transactions, one of which fails. It checks the call, response-time and error counts in the
 * registry and the snapshot that the request segment data reporter posts.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class TransactionMonitorTest {

    /**
     * A traceparent in the W3C Trace Context layout. The callee is later asserted to keep its
     * trace ID field.
     */
    private static final String TRACEPARENT = "00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01";

    @Test
    void correlationHeaderWrittenByOneTierContinuesTheSameTransactionInTheNext() {
        MonitorFixture caller = new MonitorFixture("Shop");
        MonitorFixture callee = new MonitorFixture("Payments");
        // Propagation is enabled on both tiers before any transaction starts.
        caller.configManager.updateNodeProperties(Collections.singletonMap("enable-trace-context-propagation", "true"));
        callee.configManager.updateNodeProperties(Collections.singletonMap("enable-trace-context-propagation", "true"));

        caller.monitor.setUpTraceContext(TRACEPARENT, "vendor=1");
        ICurrentTransactionContext first = caller.monitor.startTransaction("/checkout", BusinessTransactionType.SERVLET);
        // The header the caller would send on an exit from its open transaction.
        String header = caller.txCorrelator.getCorrelationHeader(first, true);
        // A child of the caller's trace context gives the traceparent sent downstream. The callee
        // is expected to keep its trace ID and tracestate.
        String traceparent = caller.monitor.getBTContext().getTraceContext().newChild().getTraceparent();

        // The first header is accepted. A second one on the same thread is refused.
        assertTrue(callee.monitor.setUpCorrelation(header));
        assertFalse(callee.monitor.setUpCorrelation(header), "a second header does not replace the request context");
        // Correlation and trace context are both set up before startTransaction, so the callee's
        // transaction starts inside them.
        callee.monitor.setUpTraceContext(traceparent, "vendor=1");
        ICurrentTransactionContext continued = callee.monitor.startTransaction("PaymentService.pay", BusinessTransactionType.POJO);

        // The continued transaction takes the caller's name, not the callee's
        // "PaymentService.pay", and the caller's request GUID.
        assertEquals("/checkout", continued.getTransaction().getName());
        assertEquals(first.getRequestGUID(), continued.getRequestGUID());
        // The caller list is exactly one link, to the caller's component.
        assertEquals(Collections.singletonList(new ComponentLink(caller.monitor.getComponentID())), continued.getCallerComponentList());
        assertTrue(continued.isSnapshotEnabled(), "the caller takes a snapshot, so the continuing tier does too");
        assertEquals("Shop", callee.monitor.getBTContext().getCrossAppBreadCrumb().getCallerApplicationName());
        TraceContext calleeTrace = callee.monitor.getBTContext().getTraceContext();
        assertEquals("4bf92f3577b34da6a3ce929d0e0e4736", calleeTrace.getTraceId());
        assertEquals("vendor=1", calleeTrace.getTracestate());

        // The callee ends its transaction and then clears its request context. Only after that is
        // its correlation header gone.
        callee.monitor.endTransaction(null);
        callee.monitor.removeRequestContext();
        caller.monitor.endTransaction(null);
        assertNull(callee.monitor.getBTContext().getCorrelationHeader());

        // An unrecognized header is refused. The next transaction then originates on the callee,
        // with its own name, a new GUID and no callers.
        assertFalse(callee.monitor.setUpCorrelation("not=ours"));
        ICurrentTransactionContext originating = callee.monitor.startTransaction("PaymentService.pay", BusinessTransactionType.POJO);
        assertEquals("PaymentService.pay", originating.getTransaction().getName());
        assertNotEquals(first.getRequestGUID(), originating.getRequestGUID());
        assertTrue(originating.getCallerComponentList().isEmpty());
        callee.monitor.endTransaction(null);
    }

    /**
     * Two /cart transactions end, the second with an exception. The nested start in between must
     * not count as a call.
     */
    @Test
    void endedTransactionsReportCallsResponseTimeAndErrorsAndQueueTheirSnapshot() {
        MonitorFixture agent = new MonitorFixture("Shop");
        agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        // While /cart is open on this thread, a second start returns null and records nothing. The
        // assertion on /nested below checks this.
        assertNull(agent.monitor.startTransaction("/nested", BusinessTransactionType.SERVLET), "one transaction per thread");
        agent.monitor.endTransaction(null);
        agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        agent.monitor.endTransaction(new IllegalStateException("out of stock"));

        Map<String, Map<String, Object>> metrics = new HashMap<String, Map<String, Object>>();
        // Each metric is a map with a name and a count. Indexing by name makes the lookups below
        // direct.
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            metrics.put((String) metric.get("name"), metric);
        }
        // Both /cart transactions count as calls and as response times. Only the one that ended
        // with an exception counts as an error.
        assertEquals(2L, metrics.get("Business Transactions|/cart|Calls per Minute").get("count"));
        assertEquals(2L, metrics.get("Business Transactions|/cart|Average Response Time (ms)").get("count"));
        assertEquals(1L, metrics.get("Business Transactions|/cart|Errors per Minute").get("count"));
        assertFalse(metrics.containsKey("Business Transactions|/nested|Calls per Minute"));
        // Run by hand, because the fixture's scheduler only records tasks. It makes two posts, and
        // the second is the snapshot.
        agent.rsdReporter.run();
        assertEquals(2, agent.posts.size());
        // The second post's body is a map that holds the snapshot under "snapshot".
        Snapshot snapshot = (Snapshot) ((Map<?, ?>) agent.posts.get(1)[1]).get("snapshot");
        assertEquals("/controller/snapshots", agent.posts.get(1)[0]);
        assertEquals("/cart", snapshot.getBusinessTransactionName());
        // The error is recorded as the exception's toString: class name, colon, message.
        assertEquals(Collections.singletonList("java.lang.IllegalStateException: out of stock"), snapshot.getErrors());
    }
}
