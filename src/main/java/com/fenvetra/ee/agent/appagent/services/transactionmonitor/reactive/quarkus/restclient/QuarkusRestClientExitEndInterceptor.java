/*
 * Closes HTTP exit calls made through the Quarkus REST client by supplying the hooks of its async
 * exit end base class. The hooks treat the intercepted call's first argument as the request
 * context: it is the payload, the source of the HTTP host and the object asked for a failure. If
 * an async correlation entry exists for that payload, the exit call is built from it; otherwise a
 * plain HTTP exit call is used. Backend resolver, exit type and ADD registration data are fixed,
 * and snapshots show the scrubbed display URL.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitCorrelationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton scope means one instance serves all intercepted calls, so per-call data goes through
 * method arguments rather than fields.
 */
@Singleton
public class QuarkusRestClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {
    private static final String INTERCEPTOR = "QuarkusRestClientExitEndInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id changes
     * it.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusRestClientExitEndInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusRestClientExitEndInterceptor");

    private final ADDRegistrationInfo quarkusADDRegInfo;
    private final QuarkusRestClientReflectorUtils quarkusRestClientReflectorUtils;


    @Inject
    public QuarkusRestClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar, SensitiveDataScrubber sensitiveDataScrubber, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, QuarkusRestClientReflectorUtils quarkusResteasyRestClientReflectorUtils) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        // Read once here; getADDRegistrationInfo returns this same object for every
        // typeIdentifier.
        this.quarkusADDRegInfo = asyncExitADDRegInfoRegistry.getQuarkusAddRegInfo();
        this.quarkusRestClientReflectorUtils = quarkusResteasyRestClientReflectorUtils;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext,
        AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor, Object invokedObject,
        String instrumentedClassName, String instrumentedMethodName, Object[] instrumentedMethodParameterValues,
        int typeIdentifier) {
        // Passing null for the return value does no harm because getPayload ignores it and returns
        // the first argument.
        final Object payload = this.getPayload(invokedObject, instrumentedMethodParameterValues, null, typeIdentifier);
        final HTTPHost httpHost = quarkusRestClientReflectorUtils.createHttpHost(logger, instrumentedMethodParameterValues[0]);
        // Without a host, no exit call is created and null goes back to the caller.
        if (httpHost == null) {
            logger.debug("Failed to create CurrentExitCall as HttpHost is null");
            return null;
        }
        // The lookup key is the request-context object from getPayload; a found entry decides how
        // the exit call is built below.
        AsyncExitCorrelationInfo correlationInfo = this.txMonitor.lookupAsyncExitCorrelationInfo(payload);

        if (correlationInfo != null) {
            return AsyncExitPointUtil.generateHttpCurrentExitCall(this, httpHost, correlationInfo);
        }

        // No correlation entry, so the exit call is built from the host alone.
        return new HTTPCurrentExitCall(this, httpHost);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String instrumentedClassName,
        String instrumentedMethodName, Object[] newArgs, Throwable exception, Object rc, IRequestDataStore btContext,
        CurrentExitCall currentExitCall) {
        // Returns the same HTTP resolver whatever the arguments, exception or return value.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int typeIdentifier) {
        return this.quarkusADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] instrumentedMethodParameterValues, Object rc,
        int typeIdentifier) {
        // Index 0 must exist; a null or empty array throws here.
        return instrumentedMethodParameterValues[0];
    }

    /**
     * A failed call ends in ClientErrorHandler with its failure in the request context; a call that
     * completed has none.
     */
    @Override
    protected Throwable getError(Object[] paramValues) {
        try {
            // A null from getThrowable is returned as is, meaning no error.
            return (Throwable) ReflectionUtility.invokeMethod(paramValues[0], "getThrowable");
        } catch (ReflectionException e) {
            // If the reflective call fails, the call is treated as having no error instead of
            // throwing.
            return null;
        }
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The cast expects an HTTPCurrentExitCall; the display URL is scrubbed before it is
        // returned.
        HTTPCurrentExitCall httpCurrentExitCall = (HTTPCurrentExitCall) currentExitCall;
        return this.sensitiveDataScrubber.scrubURL(httpCurrentExitCall.getHttpHost().getDisplayURL());
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        // The hooks above read instrumentedMethodParameterValues[0], so parameter values are
        // requested.
        return true;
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
    public int getInterceptorId() {
        return ID;
    }
}
