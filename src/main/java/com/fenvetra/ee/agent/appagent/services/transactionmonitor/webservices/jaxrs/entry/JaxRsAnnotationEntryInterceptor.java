/*
 * Intercepts entry into JAX-RS resource methods so that incoming trace and correlation headers are
 * picked up before the shared REST entry handling in ARestServiceInterceptor runs. On each call it
 * rebuilds the method's parameter types from the instrumented method's descriptor through
 * JaxRsUtil. Only when one parameter is an HttpHeaders does it read headers, reflectively through
 * getHeaderString. Header values are handed to the TransactionMonitor, and whether correlation was
 * set up here is merged into the status returned by the superclass. The per-request payload is a
 * JaxRsBasicPayload cached on the thread's BT context and reinitialised for each call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.ARestServiceInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.HashSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * - If HttpHeaders is injected in the method args, read Traceparent, Tracestate and Singularityheader field from it
 */
@Singleton
public class JaxRsAnnotationEntryInterceptor extends ARestServiceInterceptor
{
    /**
     * Position of this interceptor in the fast interceptor registry enum, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAnnotationEntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JaxRsAnnotationEntryInterceptor";
    private static final String DESCRIPTION = "entry.webservice.jaxrs.Annotation";

    private final ThreadLocalManager threadLocalManager;
    private final TraceContextConfiguration traceContextConfiguration;
    private final TransactionMonitor txMonitor;

    /**
     * HTTP method annotation names that JaxRsBasicPayload.getHttpMethod searches for. The static
     * block below fills it once with seven entries.
     */
    public static final HashSet<String> annotations = new HashSet<>();

    static {
        annotations.add(JaxRsConstants.GET_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.POST_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.DELETE_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.PUT_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.PATCH_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.HEAD_METHOD_ANNOTATION);
        annotations.add(JaxRsConstants.OPTION_METHOD_ANNOTATION);
    }

    @Inject
    public JaxRsAnnotationEntryInterceptor(ATEPConstructorArgs args, JaxRsTransactionAcceptor jaxRsTransactionAcceptor,
                                           ThreadLocalManager threadLocalManager,
                                           TraceContextConfiguration traceContextConfiguration)
    {
        super(args, jaxRsTransactionAcceptor);
        this.threadLocalManager = threadLocalManager;
        this.traceContextConfiguration = traceContextConfiguration;
        // Taken from the shared constructor args so that header values can be pushed into trace
        // and correlation setup.
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId)
    {
        // Becomes true only when setUpCorrelation returns true for this call; it is merged into
        // the returned status.
        boolean ownsCrc = false;
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        // extract header before onMethodBegin
        int httpHeaderIndex = JaxRsUtil.checkHttpHeadersInParams(paramType, logger);
        // With no HttpHeaders parameter there is nothing to read, so the call goes straight to the
        // superclass with no correlation flag merged.
        if (httpHeaderIndex == -1) {
            return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        }

        try {
            // Trace headers are read only when propagation is on and the thread's BT context has
            // no traceparent yet. A null trace context counts as none, so an existing traceparent
            // is not replaced.
            if(traceContextConfiguration.isPropagationEnabled()){
                TraceContext ctx = threadLocalManager.heavyDutyExtractOrCreateBTContext().getTraceContext();
                if(ctx == null || StringOperations.isEmpty(ctx.getTraceparent())){
                    // try to fetch otel context
                    String traceparentHeader = (String) ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex],
                            JaxRsConstants.GET_HEADER_STRING,
                            Types.STRING_CLASS_ARRAY,
                            "traceparent");
                    // tracestate is fetched only once a traceparent exists; it may come back null
                    // and is passed on as is.
                    if (StringOperations.isNotEmpty(traceparentHeader)) {
                        String tracestateHeader = (String) ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex],
                                JaxRsConstants.GET_HEADER_STRING,
                                Types.STRING_CLASS_ARRAY,
                                "tracestate");
                        txMonitor.setUpTraceContext(traceparentHeader, tracestateHeader);
                    }
                }
            }
            // Correlation is checked independently of the trace branch above, and the header is
            // read only when the BT context has no correlation header yet.
            if(StringOperations.isEmpty(threadLocalManager.heavyDutyExtractOrCreateBTContext().getCorrelationHeader())){
                String correlationHeader = (String) ReflectionUtility.invokeMethod(paramValues[httpHeaderIndex],
                        JaxRsConstants.GET_HEADER_STRING,
                        Types.STRING_CLASS_ARRAY,
                        "singularityheader");
                logger.debugParams("Read correlation header: {}", correlationHeader);
                if (StringOperations.isNotEmpty(correlationHeader)) {
                    ownsCrc = txMonitor.setUpCorrelation(correlationHeader);
                }
            }
        } catch (ReflectionException e) {
            // A failed reflective read skips the remaining headers but not the superclass call
            // below. Exceptions flagged as cached are not logged again.
            if (!e.isCached()) {
                logger.debugParams("Error in extracting headers from method params : ", e);
            }
        }
        // For example, if singularityheader is present and setUpCorrelation returns true, the
        // superclass status is merged with true.
        return InterceptorStateUtils.mergeStatus(super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    @Override
    protected AMatchPointPayload initPayLoad(final IBTContext btContext, final Object invokedObject,
                                             final String className, final String methodName,
                                             final Object[] methodParamas, int transformationId)
    {
        // Reuses the payload instance cached on the current thread's BT context, so init must
        // clear whatever the previous call left in it.
        JaxRsBasicPayload payload = getRestPayload();
        return payload.init(invokedObject, className, methodName, methodParamas, transformationId);
    }

    @Override
    protected JaxRsBasicPayload getRestPayload() {
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        return (JaxRsBasicPayload)btContext.getCachedPayloadInstance(JaxRsBasicPayload.class);
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    public String getDescription()
    {
        return DESCRIPTION;
    }

    public int getInterceptorId()
    {
        return ID;
    }
}
