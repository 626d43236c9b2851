/*
 * Calls UrlExitInterceptor's begin and end callbacks by hand, the way instrumented code would, to
 * see what one exit call produces. Outside a transaction nothing is tracked. Inside one, a
 * correlation header is written into the headers map, each call is added to the snapshot, and
 * backend metrics count calls, response time and errors. An interceptor built with the async flag
 * counts the call but leaves response time to be reported where the call completes.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

public class AFastTransactionExitPointInterceptorTest {

    /**
     * The host and port of this URL become the backend name in exit calls and metric names.
     */
    private static final String URL = "http://inventory.local:8081/stock";

    @Test
    void exitCallsAreTrackedOnlyInsideATransactionAndReportedToTheirBackendAndTheSnapshot() {
        MonitorFixture agent = new MonitorFixture("Shop");
        UrlExitInterceptor exit = new UrlExitInterceptor(new AFTEPConstructorArgs(agent.monitor), agent.txCorrelator, false);
        Map<String, String> headers = new HashMap<String, String>();

        // With no current transaction, begin returns null and adds no header.
        assertNull(exit.onMethodBeginTracked(null, "Client", "get", new Object[]{URL, headers}, 0), "no transaction, no exit call");
        assertTrue(headers.isEmpty());

        ICurrentTransactionContext ctc = agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        // The state from begin is passed to end, just as instrumented code would pass it.
        Object state = exit.onMethodBeginTracked(null, "Client", "get", new Object[]{URL, headers}, 0);
        exit.onMethodEndTracked(state, null, "Client", "get", new Object[]{URL, headers}, null, "ok", 0);
        Object failed = exit.onMethodBeginTracked(null, "Client", "get", new Object[]{URL, headers}, 0);
        // A call that fails passes its exception to end; the snapshot keeps it in
        // Throwable.toString() form.
        exit.onMethodEndTracked(failed, null, "Client", "get", new Object[]{URL, headers}, new IOException("refused"), null, 0);

        // The header that begin added carries the current transaction's request GUID.
        assertEquals(ctc.getRequestGUID(), CorrelationHeader.parse(headers.get(CorrelationHeader.HEADER_NAME)).getRequestGUID());
        List<SnapshotExitCall> exitCalls = ctc.getSnapshot().getExitCalls();
        assertEquals(2, exitCalls.size());
        assertEquals("inventory.local:8081", exitCalls.get(0).getBackendName());
        assertEquals(URL, exitCalls.get(0).getDetailString());
        assertEquals("java.io.IOException: refused", exitCalls.get(1).getErrorDetails());
        agent.monitor.endTransaction(null);

        Map<String, Long> counts = counts(agent);
        assertEquals(2L, counts.get("Backends|HTTP|inventory.local:8081|Calls per Minute"));
        // This count is the number of response time samples, one for each of the two calls.
        assertEquals(2L, counts.get("Backends|HTTP|inventory.local:8081|Average Response Time (ms)"));
        // Only the call ended with an exception counts as an error.
        assertEquals(1L, counts.get("Backends|HTTP|inventory.local:8081|Errors per Minute"));

        // The last argument true builds the asynchronous form of the interceptor.
        UrlExitInterceptor asyncExit = new UrlExitInterceptor(new AFTEPConstructorArgs(agent.monitor), agent.txCorrelator, true);
        agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        asyncExit.onMethodEndTracked(asyncExit.onMethodBeginTracked(null, "Client", "get", new Object[]{URL, headers}, 0),
                null, "Client", "get", new Object[]{URL, headers}, null, null, 0);
        agent.monitor.endTransaction(null);
        counts = counts(agent);
        assertEquals(1L, counts.get("Backends|HTTP|inventory.local:8081|Calls per Minute"));
        assertNull(counts.get("Backends|HTTP|inventory.local:8081|Average Response Time (ms)"),
                "an asynchronous exit's time is reported where it completes");
    }

    /**
     * collectAndReset empties the registry, so each call returns only the metrics recorded since
     * the previous call, keyed by metric name.
     */
    private static Map<String, Long> counts(MonitorFixture agent) {
        Map<String, Long> counts = new HashMap<String, Long>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            counts.put((String) metric.get("name"), (Long) metric.get("count"));
        }
        return counts;
    }
}
