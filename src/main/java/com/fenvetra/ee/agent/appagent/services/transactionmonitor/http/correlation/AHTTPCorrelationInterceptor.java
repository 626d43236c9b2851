/*
 * Gives the HTTP exit interceptors one way to track a call's host. At begin it builds an
 * HTTPCurrentExitCall holding whatever getHostAndPortInfo returns, and isHostResolverOnMethodBegin
 * reports whether that host is already known. If it is not, getBackendResolver asks
 * getHostAndPortInfo again with the end's arguments and stores the result before it hands back the
 * shared HTTPBackendResolver, which names the backend from that host. The snapshot detail is the
 * host's display URL passed through the scrubber.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Base of the HTTP exit interceptors: the backend is the host that getHostAndPortInfo reads from
 * the call, at its begin when it can (the arguments are null there unless the interceptor asks
 * for them), else at its end; the snapshot shows the URL, scrubbed.
 */
public abstract class AHTTPCorrelationInterceptor extends AFastTransactionExitPointInterceptor {

    protected AHTTPCorrelationInterceptor(SensitiveDataScrubber sensitiveDataScrubber) {
        this.sensitiveDataScrubber = sensitiveDataScrubber;
    }

    /**
     * May return null, for example when it needs arguments that are not given at begin; the exit
     * call then waits for its host until the end.
     */
    protected abstract HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName,
                                                   Object[] paramValues);

    @Override
    protected CurrentExitCall createCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                                                    Object invokedObject, String className, String methodName,
                                                    Object[] paramValues, int transformationId) {
        // The host read here may be null, and that null is what later sends the lookup to
        // getBackendResolver.
        return new HTTPCurrentExitCall(interceptor, getHostAndPortInfo(invokedObject, className, methodName, paramValues));
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        HTTPCurrentExitCall httpExitCall = (HTTPCurrentExitCall) exitCall;
        // Only an unknown host is read again, so a host found at begin is never replaced by the
        // end's reading.
        if (httpExitCall.getHttpHost() == null) {
            httpExitCall.setHttpHost(getHostAndPortInfo(invokedObject, className, methodName, paramValues));
        }
        return HTTPBackendResolver.getInstance();
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Reports whether the begin already found a host for this call.
        return ((HTTPCurrentExitCall) currentExitCall).getHttpHost() != null;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        HTTPHost host = ((HTTPCurrentExitCall) currentExitCall).getHttpHost();
        // With no host known, the detail stays null rather than showing a partial URL.
        exitCallDetail.setDetailString(host == null ? null : sensitiveDataScrubber.scrubURL(host.getDisplayURL()));
    }
}
