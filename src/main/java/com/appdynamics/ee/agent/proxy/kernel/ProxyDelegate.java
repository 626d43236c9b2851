package com.appdynamics.ee.agent.proxy.kernel;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.List;
import java.util.Map;

/**
 * What the proxy needs of the kind of agent it serves: its entry point delegates, its counters, and
 * the translation of the controller's configuration into that agent's protobufs. The controller's
 * configuration is its last registration answer, read through the transaction monitor.
 */
public abstract class ProxyDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProxyDelegate");
    private static final ObjectMapper mapper = new ObjectMapper();

    private volatile ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap;
    private volatile ITransactionMonitor txnMonitor;

    /**
     * The counters every business transaction has, with their metric names.
     */
    public void setBTPerfCounters(Map<BTPerformanceCounterType, String> btPerfCounterMap) {
        btPerfCounterMap.put(BTPerformanceCounterType.CALLS, BusinessTransactionMetrics.CALLS_COUNTER_NAME);
        btPerfCounterMap.put(BTPerformanceCounterType.RESPONSE_TIME, BusinessTransactionMetrics.RESPONSE_TIME_COUNTER_NAME);
        btPerfCounterMap.put(BTPerformanceCounterType.ERRORS, BusinessTransactionMetrics.ERRORS_COUNTER_NAME);
    }

    /**
     * Keeps the entry point delegates, by entry point type, and the monitor whose configuration
     * channel holds the controller's configuration.
     */
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap,
            IExitPointDelegate[] exitPtDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPtDelegates,
            ITransactionMonitor txnMonitor,
            EntryPointDelegateContainer entryPointDelegateContainer) {
        this.entryPtDelegateMap = entryPtDelegateMap;
        this.txnMonitor = txnMonitor;
    }

    public abstract void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap,
            IExitPointDelegate[] exitPtDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPtDelegates,
            ITransactionMonitor txnMonitor,
            ExitPointDelegateContainer delegateContainer,
            EntryPointDelegateContainer entryPointDelegateContainer);

    /**
     * The controller's detection configuration of an entry point type ("transactionConfig" of its
     * answer, by type name); null when the controller gave none or no delegate takes that type.
     */
    public TransactionMatchPointConfig getTransactionConfig(String entryPointType) {
        ITransactionMonitor monitor = txnMonitor;
        JsonNode answer = monitor == null ? null : monitor.getConfigChannel().getLastControllerAnswer();
        if (answer == null || !entryPtDelegateMap.containsKey(entryPointType)) {
            return null;
        }
        JsonNode config = answer.path("transactionConfig").path(entryPointType);
        try {
            return config.isMissingNode() ? null : mapper.treeToValue(config, TransactionMatchPointConfig.class);
        } catch (Exception e) {
            logger.warn("Ignoring the controller's transaction config of " + entryPointType + ": " + e);
            return null;
        }
    }

    /**
     * A counter of this agent's transactions beyond the standard ones; null when it has none.
     */
    public BTPerformanceCounter createAdditionalBTPerfCounters(List<ComponentLink> callerComponentChain) {
        return null;
    }

    /**
     * Reports the agent's own metrics of an ended transaction, when it has an additional counter.
     */
    public void reportAdditionalMetrics(ICurrentTransactionContext currentTxnCtx, PHPAgentProtobufs.BTMetrics btMetrics) {
    }

    public abstract void handleConfigExtension(PHPAgentProtobufs.ConfigRequest req);

    public abstract AgentType getAgentType();

    public abstract PHPAgentProtobufs.TransactionConfig notifyTxConfigChange();

    public abstract PHPAgentProtobufs.ErrorConfig.Builder notifyErrorConfigChange(ErrorConfiguration errorConfig);

    public abstract void setLastUpdatedServiceConfiguration(IAppAgentConfigurationRequest appAgentConfigRequest);

    public abstract void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData);

    public abstract PHPAgentProtobufs.ProcessCallGraphRequest attachProcCGReqIfPresent();

    public abstract void init();

    public abstract BusinessTransactionType getOverflowBTType();

    public abstract String getOverflowEntryPointType();

    public abstract BackendCfg.BackendConfig constructBackendDiscoveryCfg(Map<String, List<BackendCfg.BackendRule>> backendConfigMap);

    public abstract String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId);
}
