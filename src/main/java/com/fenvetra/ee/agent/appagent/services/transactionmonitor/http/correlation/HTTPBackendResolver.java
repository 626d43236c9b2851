/*
 * Turns an HTTP exit call's host into the values that name its backend. getOldFashionedCacheKey
 * joins host and port, getRuntimeValue answers the HOST and PORT identity options, and
 * generateIdentifyingProperties passes the exit call's matched config to the shared properties
 * builder. Every method reads the host from the HTTPCurrentExitCall it is given, so the one
 * instance keeps no state of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Names the backend of an HTTPCurrentExitCall by its HOST and PORT ("host:port"); none while its
 * host is not known.
 */
public class HTTPBackendResolver extends AFastBackendResolver {

    /**
     * Holds no fields, so this single shared instance serves every call.
     */
    private static final HTTPBackendResolver INSTANCE = new HTTPBackendResolver();

    public static HTTPBackendResolver getInstance() {
        return INSTANCE;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        HTTPHost host = ((HTTPCurrentExitCall) exitCall).getHttpHost();
        // For host shop and port 8080 the key is shop:8080; an unknown host gives no key.
        return host == null ? null : host.getHost() + ":" + host.getPort();
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    @Override
    protected Map<String, String> generateIdentifyingProperties(Object invokedObject, String className, String methodName,
                                                                Object[] paramValues, Throwable thrownException,
                                                                Object returnValue, CurrentExitCall exitCall) {
        return constructIdentifyingPropertiesMap(getInputArray(), exitCall.getMatchedConfig(), exitCall, invokedObject);
    }

    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        HTTPHost host = ((HTTPCurrentExitCall) exitCall).getHttpHost();
        if (host == null) {
            return null;
        }
        // Any option other than HOST or PORT has no runtime value here, and neither does any
        // option while the host is unknown.
        return "HOST".equals(bio.getName()) ? host.getHost() : "PORT".equals(bio.getName()) ? String.valueOf(host.getPort()) : null;
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        // No display name is made here.
        return null;
    }

    @Override
    public String[] getInputArray() {
        // Makes a new array on each call, so no caller shares another's slots.
        return new String[2];
    }
}
