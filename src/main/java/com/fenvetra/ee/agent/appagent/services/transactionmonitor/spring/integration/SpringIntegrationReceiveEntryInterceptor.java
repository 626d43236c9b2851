/*
 * Turns a Spring Integration receive loop into one transaction per received message. When a
 * receive call returns a message inside the receive enclosing entry marker and no transaction is
 * running, the end hook sets up trace context and correlation from the message headers. It then
 * starts a transaction through its own SpringIntegrationReceiveLoopEntryInterceptor. That
 * transaction stays open until the next receive call begins, and that call's begin hook ends it
 * through the same inner interceptor. A transaction that fails to end, or an error in either hook,
 * leads to a forced abort so the thread does not carry a stale transaction into the next message.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringIntegrationReceiveEntryInterceptor extends APOJOEntryPointInterceptor {
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveEntryInterceptor";
    private static final String DESC = "entry.spring.ReceiveInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();

    private final SpringIntegrationReceiveLoopEntryInterceptor entryPointInterceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationReceiveEntryInterceptor(ATEPConstructorArgs args) {
        super(args);
        txMonitor = args.getTransactionMonitor();
        traceContextConfiguration = args.getTraceContextConfiguration();
        // This instance owns the inner interceptor, which does the actual transaction start and
        // end.
        entryPointInterceptor = new SpringIntegrationReceiveLoopEntryInterceptor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            IBTContext btContext = txMonitor.getBTContext();
            // The context is captured before ending so the log lines below can still name the
            // transaction after the monitor drops it.
            ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
            // Only a transaction open inside the receive enclosing marker is ended here; the first
            // receive of a loop finds none and does nothing.
            if (btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() &&
                    btContext.getCurrentTransaction() != null) {
                // end the transaction started by the previous receive call
                Byte contextOwnershipState = getContextOwnershipState((byte) 3);
                // The transaction is ended through the inner interceptor's end hook with no thrown
                // exception and no return value.
                entryPointInterceptor.onMethodEndTracked(contextOwnershipState, invokedObject, className, methodName, paramValues, null, null, transformationId);
                if (btContext.getCurrentTransaction() == null) {
                    logger.debugParams("Ended transaction = {}", ctc);
                } else {
                    logger.debugParams("Failed to end transaction = {}",ctc);
                    // A transaction still present after the end call would carry over into the
                    // next message, so it is aborted.
                    forceAbortTransaction();
                }
            }
        } catch(Throwable e) {
            logger.error("Error ending transaction - ", e);
            forceAbortTransaction();
        }
        // Always returns null; onMethodEndTracked below never reads its state argument.
        return null;
    }


    /**
     * An exception occurred, null the txc object (if any) as we want to keep agent in a consistent state yet be non intrusive in the application
     */
    protected void forceAbortTransaction() {
        try {
            ICurrentTransactionContext currentTransaction = txMonitor.getCurrentTransaction();
            logger.warn("Force aborting transaction >>  " + currentTransaction);
            if (currentTransaction != null) {
                // The ended flag is set while holding the context object's own lock.
                synchronized (currentTransaction) {
                    currentTransaction.setTransactionEnded(true);
                }
                // force abort the snapshot session for the active transaction
                if (currentTransaction.isSnapshotEnabled()) {
                    Snapshot snapshot = currentTransaction.getSnapshot();
                    if (snapshot != null) {
                        snapshot.forceAbort();
                    }
                }
            }
            // The transaction is removed from the monitor even when none was found, and any
            // failure here is only logged so the application call is not disturbed.
            txMonitor.removeTransaction();
        } catch (Throwable t) {
            logger.error("Error force aborting transaction - ", t);
        }
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        try {
            IBTContext btContext = txMonitor.getBTContext();
            // A transaction starts only inside the receive enclosing marker and only when none is
            // running, so a receive outside a loop does nothing here.
            if (btContext.isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() &&
                    btContext.getCurrentTransaction() == null) {
                // start a transaction for the received message
                if (returnValue != null) {
                    entryPointInterceptor.setReturnValue(returnValue);

                    if (traceContextConfiguration.isPropagationEnabled()){
                        String traceparentHeader = SpringIntegrationHelper.readHeaderFromMessage(returnValue, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
                        if (traceparentHeader!=null){
                            String tracestateHeader = SpringIntegrationHelper.readHeaderFromMessage(returnValue, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
                            txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                        }
                    }
                    String header = SpringIntegrationHelper.readHeaderFromMessage(returnValue,CorrelationHeader.getCorrelationHeaderObjectArray());
                    logger.debugParams("Header read = {}", header);
                    if (header != null) {
                        // Unlike in the message handler interceptor, the correlation set up here
                        // returns no ownership flag to carry as state.
                        txMonitor.setUpCorrelationSelfCleanup(header);
                    }
                    // The transaction begins inside this end hook, using the receive call's own
                    // class, method and arguments, and the begin hook of the next receive ends it.
                    entryPointInterceptor.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                    if (logger.isDebugEnabled()) {
                        if (btContext.getCurrentTransaction() != null) {
                            logger.debugParams("Started transaction = {}", btContext.getCurrentTransaction());
                        } else {
                            logger.debug("Failed to start transaction");
                        }
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("Error beginning a transaction - ", e);
            forceAbortTransaction();
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationReceiveEntryInterceptor";
    }
}
