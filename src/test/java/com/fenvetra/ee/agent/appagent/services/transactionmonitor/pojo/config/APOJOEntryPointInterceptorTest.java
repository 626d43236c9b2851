/*
 * Tests how a plain-method entry interceptor owns a transaction. It starts a transaction on the
 * first begin, and only the begin that started it ends it. A nested begin returns null state. With
 * detection off, a correlation header that is already set up is continued instead. The test
 * subclass has a switchable detection flag and is driven by calling its tracked begin and end
 * methods directly. The state a begin returns must be handed to the matching end.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class APOJOEntryPointInterceptorTest {

    /**
     * Minimal concrete entry whose transaction detection can be switched off per test.
     */
    static class Entry extends APOJOEntryPointInterceptor {
        boolean detection = true;

        Entry(ATEPConstructorArgs args) {
            super(args);
        }

        @Override
        protected boolean isTransactionDetectionEnabled() {
            return detection;
        }

        public String getName() {
            return "test.Entry";
        }

        public String getDescription() {
            return "entry.test";
        }

        public int getInterceptorId() {
            return 0;
        }
    }

    @Test
    void onlyTheEntryThatStartedTheTransactionEndsIt() {
        MonitorFixture agent = new MonitorFixture("Shop");
        TransactionMonitor monitor = agent.monitor;
        Entry entry = new Entry(new ATEPConstructorArgs(monitor, agent.traceContextConfiguration));

        // The first begin starts a transaction named from the simple class name and method, so
        // com.shop.Cart and checkout give Cart.checkout.
        Object outer = entry.onMethodBeginTracked(this, "com.shop.Cart", "checkout", new Object[0], 0);
        ICurrentTransactionContext ctc = monitor.getCurrentTransaction();
        assertEquals("Cart.checkout", ctc.getTransaction().getName());
        // A begin while a transaction is running returns null, so its end must leave the
        // transaction alone.
        Object nested = entry.onMethodBeginTracked(this, "com.shop.Cart", "total", new Object[0], 0);
        assertNull(nested);
        entry.onMethodEndTracked(nested, this, "com.shop.Cart", "total", new Object[0], null, null, 0);
        assertSame(ctc, monitor.getCurrentTransaction(), "a nested entry does not own the transaction");

        entry.onMethodEndTracked(outer, this, "com.shop.Cart", "checkout", new Object[0], null, null, 0);
        assertNull(monitor.getCurrentTransaction());
        assertTrue(ctc.isTransactionEnded());
    }

    @Test
    void anIncomingCorrelationHeaderIsContinuedWhileDetectionIsOffAndRemovedByItsOwner() {
        MonitorFixture caller = new MonitorFixture("Shop");
        ICurrentTransactionContext callerCtc = caller.monitor.startTransaction("/checkout", BusinessTransactionType.SERVLET);
        // The header comes from a caller tier's real transaction; false is the argument the later
        // assertion ties to no snapshot being requested.
        String header = caller.txCorrelator.getCorrelationHeader(callerCtc, false);

        MonitorFixture agent = new MonitorFixture("Payments");
        Entry entry = new Entry(new ATEPConstructorArgs(agent.monitor, agent.traceContextConfiguration));
        entry.detection = false;
        // With detection off and no correlation set up, the begin starts nothing and returns null.
        assertNull(entry.onMethodBeginTracked(this, "com.pay.Payments", "pay", new Object[0], 0));

        boolean ownsRequestContext = agent.monitor.setUpCorrelation(header);
        // The entry's own state is merged with whether setUpCorrelation took ownership of the
        // request context, giving the byte 3 checked next. That merged state is passed to end so
        // the entry releases both.
        Object state = InterceptorStateUtils.mergeStatus(
                entry.onMethodBeginTracked(this, "com.pay.Payments", "pay", new Object[0], 0), ownsRequestContext);
        assertEquals(Byte.valueOf((byte) 3), state);
        assertEquals("/checkout", agent.monitor.getCurrentTransaction().getTransaction().getName());
        assertFalse(agent.monitor.getCurrentTransaction().isSnapshotEnabled(), "the caller asked for no snapshot");

        // Ending with the merged state clears the transaction, the request context and the stored
        // correlation header.
        entry.onMethodEndTracked(state, this, "com.pay.Payments", "pay", new Object[0], null, null, 0);
        assertNull(agent.monitor.getCurrentTransaction());
        assertNull(agent.monitor.getBTContext().getCurrentRequestContext());
        assertNull(agent.monitor.getBTContext().getCorrelationHeader());
        caller.monitor.endTransaction(null);
    }
}
