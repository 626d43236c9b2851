package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfigDefaults;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.BackendIdentityHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Names a backend from its identifying properties, each read at run time for one naming option of
 * the exit call's matched discovery configuration (the type's default when none matched). The
 * display name is the subclass's, or else the property values joined by its delimiter. Backends
 * with a cache key are named once.
 */
public abstract class AFastBackendResolver implements IFastBackendResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.exitcall.AFastBackendResolver");

    private final ConcurrentMap<String, ExitCallInfo> resolvedByCacheKey = new ConcurrentHashMap<String, ExitCallInfo>();

    public ExitCallInfo resolveBackend(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       Throwable thrownException, Object returnValue, CurrentExitCall exitCall) {
        String cacheKey = getOldFashionedCacheKey(exitCall, invokedObject);
        if (cacheKey != null) {
            ExitCallInfo cached = resolvedByCacheKey.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        if (exitCall.getMatchedConfig() == null) {
            exitCall.setMatchedConfig(AgentBackendDiscoveryConfigDefaults.getDefaultConfig(getExitPointType()));
        }
        Map<String, String> identifyingProperties;
        try {
            identifyingProperties = generateIdentifyingProperties(invokedObject, className, methodName, paramValues,
                    thrownException, returnValue, exitCall);
        } catch (Exception e) {
            logger.debug("Unable to read the identifying properties of a " + getExitPointType() + " backend", e);
            identifyingProperties = null;
        }
        Map<String, String> metaData = new LinkedHashMap<String, String>();
        String displayName = generateDisplayName(invokedObject, className, methodName, paramValues, thrownException,
                returnValue, exitCall, identifyingProperties, metaData);
        if (displayName == null && identifyingProperties != null) {
            displayName = BackendIdentityHelper.getDisplayName(identifyingProperties, getUserFriendlyBackendNameDelimiter());
        }
        if (displayName == null) {
            return null;
        }
        ExitCallInfo exitCallInfo = new ExitCallInfo(getExitPointType(), displayName, identifyingProperties);
        if (cacheKey != null) {
            resolvedByCacheKey.putIfAbsent(cacheKey, exitCallInfo);
        }
        return exitCallInfo;
    }

    /**
     * One value per naming option of the configuration (the type's default when null), read into
     * values by option index; a missing value is "".
     */
    protected Map<String, String> constructIdentifyingPropertiesMap(String[] values, AgentBackendDiscoveryConfig matchedConfig,
                                                                    CurrentExitCall exitCall, Object invokedObject) {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        AgentBackendDiscoveryConfig config = matchedConfig != null
                ? matchedConfig : AgentBackendDiscoveryConfigDefaults.getDefaultConfig(getExitPointType());
        if (config == null) {
            return properties;
        }
        BackendIdentityHelper.AgentBackendIdentityOption[] options = config.getNamingOptions();
        for (int i = 0; i < options.length && i < values.length; i++) {
            values[i] = getRuntimeValueForIdentifyingProperty(options[i], exitCall, invokedObject);
            properties.put(options[i].getName(), values[i] == null ? "" : values[i]);
        }
        return properties;
    }

    /**
     * The key under which a backend's name is kept once made; null to name it on every call.
     */
    public abstract String getOldFashionedCacheKey(CurrentExitCall exitCall, Object invokedObject);

    protected abstract TransactionExitPointType getExitPointType();

    protected abstract Map<String, String> generateIdentifyingProperties(Object invokedObject, String className,
                                                                         String methodName, Object[] paramValues,
                                                                         Throwable thrownException, Object returnValue,
                                                                         CurrentExitCall exitCall) throws Exception;

    /**
     * The value of one naming option for this call.
     */
    public abstract String getRuntimeValue(BackendIdentityHelper.AgentBackendIdentityOption bio, CurrentExitCall exitCall,
                                           Object invokedObject);

    public String getRuntimeValueForIdentifyingProperty(BackendIdentityHelper.AgentBackendIdentityOption bio,
                                                        CurrentExitCall exitCall, Object invokedObject) {
        return getRuntimeValue(bio, exitCall, invokedObject);
    }

    /**
     * The backend's name; null to join the identifying values instead.
     */
    protected abstract String generateDisplayName(Object invokedObject, String className, String methodName,
                                                  Object[] paramValues, Throwable thrownException, Object returnValue,
                                                  CurrentExitCall exitCall, Map<String, String> identifyingProperties,
                                                  Map<String, String> metaData);

    protected String getUserFriendlyBackendNameDelimiter() {
        return ":";
    }

    /**
     * The array of identifying values this resolver reads into, one slot per naming option.
     */
    public abstract String[] getInputArray();
}
