/*
 * Starts a transaction for each message that a polling loop receives, and ends it on the loop's
 * end call. The caller first stores the received message for the current thread with
 * setReturnValue, then calls begin on that same thread. Begin reads the trace headers from that
 * message through the propagator, then clears the stored message however begin finishes.
 * Acceptance and naming go to a Spring Integration acceptor built over the agent's monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

/**
 * The entry point that SpringIntegrationReceiveEntryInterceptor drives in a polling loop: begin
 * starts the transaction of the message a receive returned (handed over with setReturnValue just
 * before, on the same thread), end ends it. It is built by that interceptor, outside the
 * component, so it takes the agent's monitor from TransactionMonitoringService.
 */
public class SpringIntegrationReceiveLoopEntryInterceptor extends APOJOEntryPointInterceptor {
    private static final String NAME = "com.fenvetra.SpringIntegrationReceiveLoopEntryInterceptor";
    private static final String DESC = "entry.spring.ReceiveLoopInterceptor";

    /**
     * Takes the ordinal of the receive entry interceptor's registry id, not one of its own.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationReceiveEntryInterceptor.ordinal();

    private final ITransactionAcceptor txAcceptor;
    /**
     * Per thread, so each polling thread hands over its own message; it holds a value only between
     * setReturnValue and the next begin on that thread.
     */
    private final ThreadLocal<Object> returnValue = new ThreadLocal<Object>();

    public SpringIntegrationReceiveLoopEntryInterceptor() {
        // The concrete TransactionMonitor is needed for its trace context configuration, which the
        // base class receives through ATEPConstructorArgs.
        this((TransactionMonitor) TransactionMonitoringService.getTransactionMonitor());
    }

    private SpringIntegrationReceiveLoopEntryInterceptor(TransactionMonitor txMonitor) {
        super(new ATEPConstructorArgs(txMonitor, txMonitor.getTraceContextConfiguration()));
        txAcceptor = new SpringIntegrationTransactionAcceptor(txMonitor);
    }

    /**
     * The received message, for the begin call that follows on this thread.
     */
    public void setReturnValue(Object message) {
        returnValue.set(message);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        try {
            // The propagator that reads the stored message is requested while the base begin runs,
            // so the message must still be set at this point.
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        } finally {
            // Runs even when begin throws, so a message from one poll cannot reach a later begin
            // on the same pooled thread.
            returnValue.remove();
        }
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // Reads the message stored by setReturnValue; the base begin calls this before the finally
        // in onMethodBeginTracked clears it.
        return new SpringIntegrationMessagePropagator(returnValue.get());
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
        return "com.fenvetra.tm.springintegration.SpringIntegrationReceiveLoopEntryInterceptor";
    }
}
