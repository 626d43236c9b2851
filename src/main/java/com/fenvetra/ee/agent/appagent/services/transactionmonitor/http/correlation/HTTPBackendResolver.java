package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.AFastBackendResolver;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Map;

/**
 * Names the backend of an HTTPCurrentExitCall by its naming options, by default "host:port"; a
 * call whose host is not known has no backend.
 */
public class HTTPBackendResolver extends AFastBackendResolver {

    private static final HTTPBackendResolver INSTANCE = new HTTPBackendResolver();

    public static HTTPBackendResolver getInstance() {
        return INSTANCE;
    }

    private static HTTPHost host(CurrentExitCall exitCall) {
        return exitCall instanceof HTTPCurrentExitCall ? ((HTTPCurrentExitCall) exitCall).getHttpHost() : null;
    }

    @Override
    public String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject) {
        HTTPHost host = host(exitCall);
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

    /**
     * HOST or PORT; null for any other option.
     */
    @Override
    public String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                  Object invokedObject) {
        HTTPHost host = host(exitCall);
        if (host == null) {
            return null;
        }
        switch (bio.getName()) {
            case "HOST":
                return host.getHost();
            case "PORT":
                return String.valueOf(host.getPort());
            default:
                return null;
        }
    }

    @Override
    protected String generateDisplayName(Object invokedObject, String className, String methodName, Object[] paramValues,
                                         Throwable thrownException, Object returnValue, CurrentExitCall exitCall,
                                         Map<String, String> identifyingProperties, Map<String, String> metaData) {
        return null;
    }

    @Override
    public String[] getInputArray() {
        return new String[2];
    }
}
