/*
 * An exit-point interceptor for a method taking (String url, Map headers). createCurrentExitCall
 * parses the first argument into a UrlExitCall. The shared RESOLVER takes the backend's cache key
 * from the URI authority and answers HOST and port identity options from the URI. The two
 * propagate methods write the TxCorrelator's correlation header and the traceparent into the
 * header map passed as the second argument. isAsync reports the flag given at construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.net.URI;
import java.util.Map;

/**
 * An HTTP exit on a method (String url, Map headers): the backend is the URL's host and port, the
 * correlation and trace headers go into the map.
 */
public class UrlExitInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * Builds the correlation header for the exit's transaction context.
     */
    private final TxCorrelator txCorrelator;
    private final boolean async;

    public UrlExitInterceptor(AFTEPConstructorArgs args, TxCorrelator txCorrelator, boolean async) {
        super(args);
        this.txCorrelator = txCorrelator;
        this.async = async;
    }

    /**
     * Exit call carrying the parsed URL, which the resolver reads back by casting.
     */
    static class UrlExitCall extends CurrentExitCall {
        final URI uri;

        UrlExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor, String url) {
            super(btContext, interceptor);
            // URI.create throws IllegalArgumentException for a string that is not a valid URI, and
            // NullPointerException for null.
            this.uri = URI.create(url);
            // The full URL, as passed, is the exit's detail string.
            setDetailString(url);
        }
    }

    /**
     * Stateless resolver, shared by every instance and returned for every call.
     */
    static final AFastBackendResolver RESOLVER = new AFastBackendResolver() {
        public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
            return ((UrlExitCall) exitCall).uri.getAuthority();
        }

        protected TransactionExitPointType getExitPointType() {
            return TransactionExitPointType.HTTP;
        }

        protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                    Object[] paramValues, Throwable thrownException,
                                                                    Object returnValue, CurrentExitCall exitCall) {
            // Builds the identifying properties from this resolver's input array and the exit
            // call's matched configuration.
            return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(), exitCall, invokedObject);
        }

        public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                      Object invokedObject) {
            URI uri = ((UrlExitCall) exitCall).uri;
            return "HOST".equals(bio.getName()) ? uri.getHost() : String.valueOf(uri.getPort());
        }

        protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                             Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                             Map<String, String> identifyingProperties, Map<String, String> metaData) {
            return null;
        }

        public String[] getInputArray() {
            // A new two-element array of nulls on every call.
            return new String[2];
        }
    };

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The methods below index paramValues[0] and paramValues[1], so the parameter values are
        // asked for.
        return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The first argument must be a String. Anything else throws ClassCastException.
        return new UrlExitCall(btContext, interceptor, (String) paramValues[0]);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        return RESOLVER;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Same exit type as RESOLVER reports.
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected boolean isAsync() {
        return async;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues,
                                               Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
        ((Map<String, String>) paramValues[1]).put(CorrelationHeader.HEADER_NAME, txCorrelator.getCorrelationHeader(context, true));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
        ((Map<String, String>) paramValues[1]).put(TraceContext.TRACEPARENT_HEADER, traceContext.getTraceparent());
    }

    @Override
    public String getName() {
        return "test.UrlExitInterceptor";
    }

    @Override
    public String getDescription() {
        return "exit.http.test";
    }

    @Override
    public int getInterceptorId() {
        // Fixed ID 0 for this interceptor.
        return 0;
    }
}
