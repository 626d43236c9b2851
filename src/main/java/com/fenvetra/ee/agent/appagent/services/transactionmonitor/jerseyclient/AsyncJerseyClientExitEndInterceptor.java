/*
 * Builds, where an async Jersey request completes, the HTTP exit call that reports its time and
 * error. createCurrentExitCall and getPayload both read the request object from the parameters
 * through the reflector, and the transaction monitor is asked for correlation info under that
 * object. When info is found, the exit call takes the start times recorded when the info was
 * created, rather than starting at completion. Registration info comes from the same registry
 * getter the exit point interceptor uses, and the snapshot detail is the scrubbed display URL of
 * the call's host.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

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
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Ends the async exit of a Jersey client request as its response (processResponse) or failure
 * (processFailure) arrives.
 */
public class AsyncJerseyClientExitEndInterceptor extends AAsyncExitPointEndInterceptor {

    /**
     * Fetched once in the constructor from the same registry getter as the exit point interceptor,
     * and returned for every transformation.
     */
    private final ADDRegistrationInfo jerseyADDRegInfo;
    private final JerseyClientReflector reflector;

    public AsyncJerseyClientExitEndInterceptor(AFTEPConstructorArgs args, AsyncExitADDRegistrar exitADDRegistrar,
                                               SensitiveDataScrubber sensitiveDataScrubber,
                                               AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                               JerseyClientReflector reflector) {
        super(args, exitADDRegistrar, sensitiveDataScrubber);
        this.jerseyADDRegInfo = asyncExitADDRegInfoRegistry.getJerseyAddRegInfo();
        this.reflector = reflector;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        Object request = reflector.getRequestContext(paramValues);
        HTTPHost host = reflector.getHttpHostInfoFromRequestInfo(request);
        // The lookup runs before the host check and is keyed by the request object, so it finds
        // info only if some was tracked under that very object.
        AsyncExitCorrelationInfo info = txMonitor.lookupAsyncExitCorrelationInfo(request);
        // With no host to name the backend, no exit call is made for this completion.
        if (host == null) {
            return null;
        }
        // Both branches yield an HTTPCurrentExitCall, which the cast in getSnapshotDetailString
        // relies on; with info the call keeps both start times taken when the info was made,
        // without it no earlier start time is passed.
        return info != null ? AsyncExitPointUtil.generateHttpCurrentExitCall(this, host, info) : new HTTPCurrentExitCall(this, host);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // One shared resolver, chosen whatever the arguments, and whether or not the call failed.
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected ADDRegistrationInfo getADDRegistrationInfo(int transformationId) {
        // transformationId is ignored, so a response and a failure are both reported under the one
        // Jersey registration info.
        return jerseyADDRegInfo;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object[] paramValues, Object returnValue, int transformationId) {
        // Read from the parameters with the same reflector call as the lookup in
        // createCurrentExitCall and as the start interceptor's payload.
        return reflector.getRequestContext(paramValues);
    }

    @Override
    protected String getSnapshotDetailString(CurrentExitCall currentExitCall) {
        // The URL is scrubbed before it reaches the snapshot; the cast holds for every call
        // createCurrentExitCall returns.
        return sensitiveDataScrubber.scrubURL(((HTTPCurrentExitCall) currentExitCall).getHttpHost().getDisplayURL());
    }

    @Override
    public String getName() {
        return "com.fenvetra.AsyncJerseyClientExitEndInterceptor";
    }

    @Override
    public String getDescription() {
        return "exit.http.AsyncJerseyClientExitEndInterceptor";
    }

    @Override
    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes it.
        return FastInterceptorClassRegistry.Id.AsyncJerseyClientExitEndInterceptor.ordinal();
    }
}
