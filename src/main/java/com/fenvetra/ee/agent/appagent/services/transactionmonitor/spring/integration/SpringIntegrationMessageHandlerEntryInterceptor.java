/*
 * Entry interceptor for Spring Integration message handler calls that decides whether a handled
 * message starts a business transaction. Before the base entry logic runs, it reads the trace
 * context headers and the correlation header from the call arguments through
 * SpringIntegrationHelper. It hands them to the transaction monitor so that a started transaction
 * continues the caller's trace and correlation. Transaction acceptance goes through a
 * SpringIntegrationTransactionAcceptor built on the same monitor, and detection follows the
 * monitor's Spring Integration entry point switch.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SpringIntegrationMessageHandlerEntryInterceptor extends APOJOEntryPointInterceptor {
    private static final String NAME = "com.fenvetra.SpringIntegrationMessageHandlerEntryInterceptor";
    private static final String DESC = "entry.spring.MessageHandlerInterceptor";

    private static final int ID = FastInterceptorClassRegistry.Id.SpringIntegrationMessageHandlerEntryInterceptor.ordinal();

    private final ITransactionAcceptor txAcceptor;
    private final ITransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    @Inject
    public SpringIntegrationMessageHandlerEntryInterceptor(ATEPConstructorArgs args) {
        super(args);
        txMonitor = args.getTransactionMonitor();
        // The acceptor is built here rather than injected, and it shares the monitor taken from
        // the constructor args.
        txAcceptor = new SpringIntegrationTransactionAcceptor(txMonitor);
        traceContextConfiguration = args.getTraceContextConfiguration();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        try {
            // Trace context is set up only when propagation is on and a traceparent header exists;
            // the tracestate header may still be null.
            if (traceContextConfiguration.isPropagationEnabled()){
                String traceparentHeader = SpringIntegrationHelper.readTraceparentHeaderFromParameter(paramValues);
                if (traceparentHeader !=null){
                    String tracestateHeader = SpringIntegrationHelper.readTracestateHeaderFromParameter(paramValues);
                    txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                }
            }
            String header = SpringIntegrationHelper.readCorrelationHeaderFromParameter(paramValues);
            logger.debugParams("Header read = {}", header);

            // With a correlation header and no running transaction, the base entry logic starts
            // one. The returned state merges the base result with whether this call took ownership
            // of the correlation it set up.
            if (header != null) {
                if (txMonitor.getCurrentTransaction() == null) {
                    boolean ownsCRC = txMonitor.setUpCorrelation(header);
                    return InterceptorStateUtils.mergeStatus(
                            super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId),
                            ownsCRC);
                }
            } else {
                // Without a correlation header, a transaction starts only when Spring Integration
                // entry point detection is on and no transaction is already running.
                if (txMonitor.isSpringIntegrationEntryPointDetectionEnabled()
                        && txMonitor.getCurrentTransaction() == null) {
                    return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
                }
            }
        } catch (Throwable e) {
            logger.error("Error - ", e);
        }

        // Null is returned whenever this call started nothing. That covers a header arriving while
        // a transaction already runs, and any error, which is logged but not rethrown so the
        // application call proceeds.
        return null;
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
    protected ITransactionAcceptor getTransactionAcceptor() {
        return txAcceptor;
    }

    @Override
    protected boolean isTransactionDetectionEnabled() {
        return txMonitor.isSpringIntegrationEntryPointDetectionEnabled();
    }

    @Override
    public int getPriority() {
        // Priority sits one above the base entry interceptor's value.
        return super.getPriority() + 1;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.springintegration.SpringIntegrationMessageHandlerEntryInterceptor";
    }

    @Override
    public boolean isOpenTelemetrySupportedForFramework() {
        return true;
    }

    @Override
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        // The first call argument is wrapped for OpenTelemetry propagation.
        return new SpringIntegrationMessagePropagator(paramValues[0]);
    }
}
