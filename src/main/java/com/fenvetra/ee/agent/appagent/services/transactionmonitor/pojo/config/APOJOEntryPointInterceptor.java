package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config;

import com.appdynamics.opentelemetry.api.OtelPropagator;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Base of the entry point interceptors. The begin callback starts a business transaction when none
 * is current on the thread, named by the acceptor from the payload (initPayLoad), and returns the
 * state that says it owns it; a correlation header set up before continues the caller's
 * transaction even while detection is off. The end callback ends what the state owns. By default
 * a call is named "SimpleClassName.methodName".
 */
public abstract class APOJOEntryPointInterceptor extends AFastTrackedMethodInterceptor {

    protected final IADLogger logger;

    private final TransactionMonitor transactionMonitor;
    private final TraceContextConfiguration traceContextConfiguration;

    private final ITransactionAcceptor pojoTransactionAcceptor = new ITransactionAcceptor() {
        public String getTransactionName(IMatchPointPayload payload) {
            POJOPayload pojoPayload = (POJOPayload) payload;
            String className = pojoPayload.getClassName();
            return className.substring(className.lastIndexOf('.') + 1) + "." + pojoPayload.getMethodName();
        }

        public BusinessTransactionType getTransactionType() {
            return BusinessTransactionType.POJO;
        }
    };

    protected APOJOEntryPointInterceptor(ATEPConstructorArgs args) {
        this.transactionMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
        this.logger = ADLoggerFactory.getLogger(getLoggerName());
    }

    /**
     * The intercepted call as the default acceptor sees it.
     */
    public static class POJOPayload extends AMatchPointPayload {
        private Object invokedObject;
        private String className;
        private String methodName;
        private Object[] paramValues;

        public POJOPayload init(Object invokedObject, String className, String methodName, Object[] paramValues) {
            this.invokedObject = invokedObject;
            this.className = className;
            this.methodName = methodName;
            this.paramValues = paramValues;
            return this;
        }

        public Object getInvokedObject() {
            return invokedObject;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public Object[] getParamValues() {
            return paramValues;
        }
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        IBTContext btContext = transactionMonitor.getBTContext();
        if (btContext.getCurrentTransaction() != null) {
            return null;
        }
        if (btContext.getCurrentRequestContext() == null && !isTransactionDetectionEnabled()) {
            return null;
        }
        setUpOtelTraceContext(btContext, invokedObject, paramValues);
        IMatchPointPayload payload = initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        try {
            ITransactionAcceptor acceptor = getTransactionAcceptor();
            String name = payload == null ? null : acceptor.getTransactionName(payload);
            if (name == null) {
                return null;
            }
            if (transactionMonitor.startTransaction(name, acceptor.getTransactionType()) == null) {
                return null;
            }
            return getContextOwnershipState(InterceptorStateUtils.OWNS_TRANSACTION);
        } finally {
            if (payload instanceof AMatchPointPayload) {
                btContext.releasePayload(payload);
            }
        }
    }

    /**
     * Ends the transaction and removes the request context that the state owns.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (InterceptorStateUtils.ownsTransaction(state)) {
            transactionMonitor.endTransaction(thrownException);
        }
        if (InterceptorStateUtils.ownsRequestContext(state)) {
            transactionMonitor.removeRequestContext();
        }
    }

    /**
     * For a framework whose messages carry OpenTelemetry headers: their trace context, when trace
     * propagation is on and none was set up yet.
     */
    private void setUpOtelTraceContext(IBTContext btContext, Object invokedObject, Object[] paramValues) {
        if (!isOpenTelemetrySupportedForFramework() || !traceContextConfiguration.isPropagationEnabled()
                || btContext.getTraceContext() != null) {
            return;
        }
        OtelPropagator propagator = provideOtelPropagator(invokedObject, paramValues, btContext);
        String traceparent = propagator == null ? null : propagator.getHeader(TraceContext.TRACEPARENT_HEADER);
        if (traceparent != null) {
            transactionMonitor.setUpTraceContext(traceparent, propagator.getHeader(TraceContext.TRACESTATE_HEADER));
        }
    }

    /**
     * The payload the acceptor names the transaction from: by default the thread's cached
     * POJOPayload, filled with the call. A cached payload (AMatchPointPayload) goes back to the
     * thread's cache once the transaction is named.
     */
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        POJOPayload payload = (POJOPayload) btContext.getCachedPayloadInstance(POJOPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
    }

    /**
     * Names the transaction from the payload of initPayLoad; the default takes a POJOPayload.
     */
    protected ITransactionAcceptor getTransactionAcceptor() {
        return pojoTransactionAcceptor;
    }

    /**
     * Whether a call with no incoming correlation starts a transaction.
     */
    protected boolean isTransactionDetectionEnabled() {
        return true;
    }

    /**
     * The state returned from the begin callback for these InterceptorStateUtils flags.
     */
    protected Byte getContextOwnershipState(byte ownership) {
        return Byte.valueOf(ownership);
    }

    /**
     * The interceptor's rank among entry points; subclasses rank themselves relative to it.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * The name of the logger, made once when the interceptor is built.
     */
    public String getLoggerName() {
        return "com.fenvetra.tm.pojo." + getClass().getSimpleName();
    }

    public boolean isOpenTelemetrySupportedForFramework() {
        return false;
    }

    /**
     * Reads the OpenTelemetry headers of the intercepted call; used when
     * isOpenTelemetrySupportedForFramework.
     */
    protected OtelPropagator provideOtelPropagator(Object invokedObject, Object[] paramValues, IBTContext btContext) {
        return null;
    }
}
