/*
 * Covers two behaviours of log GUID injection. While a transaction runs, Log4j 2's ThreadContext
 * holds the request GUID under AD.requestGUID, or the enriched keys once the enriched-log-metadata
 * property is on, and the keys are gone after the transaction ends. Logging libraries that fail
 * are retried a limited number of times, and reset() allows them to be tried again.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Log4j 2 is on the test class path; log4j 1 and SLF4J are not.
 */
public class LogGuidInjectionManagerTest {

    @Test
    void theRequestGuidOrTheEnrichedKeysAreInTheLog4j2MdcWhileATransactionRuns() {
        // Attaches a writer appender to the root logger whose pattern prints only the MDC value
        // and the message, so the captured text shows whether the GUID was set at each log call.
        StringWriter log = new StringWriter();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration configuration = context.getConfiguration();
        WriterAppender appender = WriterAppender.createAppender(
                PatternLayout.newBuilder().withPattern("[%X{AD.requestGUID}] %m%n").build(), null, log, "mdc-test", false, true);
        appender.start();
        configuration.getRootLogger().addAppender(appender, Level.INFO, null);
        // updateLoggers pushes the changed configuration to existing loggers; without it the
        // appender would not receive events.
        context.updateLoggers();

        MonitorFixture agent = new MonitorFixture("Shop");
        ICurrentTransactionContext ctc = agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        LogManager.getLogger("shop").error("adding to cart");
        agent.monitor.endTransaction(null);
        // Logged after the transaction ends, so the MDC value is empty and the line reads "[]
        // idle".
        LogManager.getLogger("shop").error("idle");
        // Removes the appender by its name so later logging does not write into this writer.
        configuration.getRootLogger().removeAppender("mdc-test");
        context.updateLoggers();
        assertEquals("[" + ctc.getRequestGUID() + "] adding to cart" + System.lineSeparator() + "[] idle" + System.lineSeparator(),
                log.toString());

        // From the next transaction on, the enriched keys replace the request GUID key.
        agent.configManager.updateNodeProperties(Collections.singletonMap("enable-enriched-log-metadata", "true"));
        ctc = agent.monitor.startTransaction("/cart", BusinessTransactionType.SERVLET);
        assertEquals("Shop", ThreadContext.get("appd_app_name"));
        assertEquals("Shop-tier", ThreadContext.get("appd_tier_name"));
        assertEquals("7", ThreadContext.get("appd_node_id"));
        assertEquals(String.valueOf(ctc.getTransaction().getId()), ThreadContext.get("appd_bt_id"));
        assertEquals(ctc.getRequestGUID(), ThreadContext.get("appd_request_guid"));
        // With enriched metadata on, the plain GUID key is not set.
        assertNull(ThreadContext.get("AD.requestGUID"));
        agent.monitor.endTransaction(null);
        // Ending the transaction removes every key it added, so nothing remains in the thread's
        // context.
        assertTrue(ThreadContext.isEmpty());
    }

    @Test
    void aLibraryThatKeepsFailingIsGivenUpOnAfterSixFailures() {
        final AtomicInteger failures = new AtomicInteger();
        // Counts every failure check while keeping the normal logic, so the test sees how often
        // the absent libraries are tried.
        LogGuidInjectionManager manager = new LogGuidInjectionManager() {
            @Override
            protected boolean checkFailureAndIncrement(AtomicInteger failureCount) {
                failures.incrementAndGet();
                return super.checkFailureAndIncrement(failureCount);
            }
        };
        for (int i = 0; i < 10; i++) {
            CurrentTransactionContext ctc = new CurrentTransactionContext(
                    new AgentBusinessTransaction(1, "/cart", BusinessTransactionType.SERVLET, null), "guid-" + i,
                    Collections.<ComponentLink>emptyList(), true);
            manager.onStart(ctc);
            // Log4j 2 is present, so the GUID is set in each of the ten rounds even after the
            // other libraries have been given up.
            assertEquals("guid-" + i, ThreadContext.get("AD.requestGUID"));
            manager.onEnd();
        }
        // Trace: each of the two absent libraries is tried 6 times, giving 6 + 6 = 12, and the
        // later rounds add no more checks.
        assertEquals(12, failures.get(), "log4j and SLF4J are each tried 6 times, then no more");
        // onEnd has removed the key.
        assertNull(ThreadContext.get("AD.requestGUID"));

        // After reset, one more transaction tries both libraries once more, so 12 + 2 = 14.
        manager.reset();
        manager.onStart(new CurrentTransactionContext(new AgentBusinessTransaction(1, "/cart", BusinessTransactionType.SERVLET, null),
                "guid", Collections.<ComponentLink>emptyList(), true));
        manager.onEnd();
        assertEquals(14, failures.get(), "reset tries them again");
    }
}
