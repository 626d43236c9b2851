/*
 * Gives the base start interceptor the Jersey request as the payload for the async exit's
 * correlation info, and the request's display URL as context. The end interceptor reads its
 * request with the same reflector call, so at completion the info can be found only when both
 * sides see the same request object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

/**
 * Starts the async exit of a Jersey client request; its payload is the ClientRequest.
 */
public class AsyncJerseyClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private final JerseyClientReflector reflector;

    public AsyncJerseyClientExitStartInterceptor(ATEPConstructorArgs args, JerseyClientReflector reflector) {
        super(args);
        this.reflector = reflector;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        // This object is the key the correlation info is tracked under for the end interceptor's
        // lookup.
        return reflector.getRequestContext(paramValues);
    }

    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
        HTTPHost host = reflector.getHttpHostInfoFromRequestInfo(reflector.getRequestContext(paramValues));
        // Null when no host can be read from the request, so such a request gets no context.
        return host == null ? null : host.getDisplayURL();
    }

    @Override
    public String getName() {
        return "com.fenvetra.AsyncJerseyClientExitStartInterceptor";
    }

    @Override
    public String getDescription() {
        return "exit.http.AsyncJerseyClientExitStartInterceptor";
    }

    @Override
    public int getInterceptorId() {
        // The id is the enum constant's ordinal, so reordering FastInterceptorClassRegistry.Id
        // changes it.
        return FastInterceptorClassRegistry.Id.AsyncJerseyClientExitStartInterceptor.ordinal();
    }
}
