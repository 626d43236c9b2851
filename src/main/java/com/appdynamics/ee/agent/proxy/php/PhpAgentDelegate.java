/*
 * Adapts the generic proxy delegate to PHP agents. It registers six PHP entry-point delegates
 * under string keys, and the same keys are used to look up match-point settings when a transaction
 * config message is built. It adds a per-request maximum-memory business-transaction counter: the
 * counter name, the counter object and the reported value are each set up in a separate override.
 * Controller error settings and backend discovery rules are turned into PHP protobuf messages. PHP
 * error thresholds are mapped to error keys.
 */
package com.appdynamics.ee.agent.proxy.php;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.agent.toproto.EntryPointProtobufs;
import com.appdynamics.ee.agent.proxy.ProtoConversionUtil;
import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.cli.PHPCLIEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.drupal.PHPDrupalEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.mvc.PHPMVCEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.normal.PHPNormalEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.webservices.PHPWebServiceEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.wordpress.PHPWordpressEntryPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PhpErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PhpAgentDelegate extends ProxyDelegate
{

    /**
     * Used only to log backend rule keys that constructBackendDiscoveryCfg does not recognise.
     */
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.PhpAgentDelegate");
    
    @Override
    public void setBTPerfCounters(Map<BTPerformanceCounterType, String> btPerfCounterMap)
    {
        // The base counters are registered first, so a same-keyed entry from super is overwritten
        // by the PHP memory counter name.
        super.setBTPerfCounters(btPerfCounterMap);
        btPerfCounterMap.put(BTPerformanceCounterType.PHP_MAX_REQUEST_MEMORY_SIZE, BusinessTransactionMetrics.PHP_MAX_REQUEST_MEMORY_SIZE_COUNTER_NAME);
    }

    @Override
    public BTPerformanceCounter createAdditionalBTPerfCounters(List<ComponentLink> callerComponentChain)
    {
        // Pairs with the counter name registered in setBTPerfCounters; the value comes from
        // reportAdditionalMetrics.
        return new BTPerformanceCounter(TransactionMonitoringService.getComponentID(), BTPerformanceCounterType.PHP_MAX_REQUEST_MEMORY_SIZE, callerComponentChain);
    }
    
    @Override
    public void handleConfigExtension(PHPAgentProtobufs.ConfigRequest req)
    {

    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap,
            IExitPointDelegate[] exitPtDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPtDelegates,
            ITransactionMonitor txnMonitor,
            EntryPointDelegateContainer entryPointDelegateContainer)
    {
        // The base delegates are installed first, so put() with any of the six PHP keys replaces
        // whatever super stored under that key.
        super.initDelegates(entryPtDelegateMap, exitPtDelegates, genericExitPtDelegates, txnMonitor,
                entryPointDelegateContainer);
        // These keys must match the ones read in notifyTxConfigChange and returned by
        // getOverflowEntryPointType.
        entryPtDelegateMap.put("PHP_WEB", new PHPNormalEntryPointDelegate());
        entryPtDelegateMap.put("PHP_MVC", new PHPMVCEntryPointDelegate());
        entryPtDelegateMap.put("PHP_DRUPAL", new PHPDrupalEntryPointDelegate());
        entryPtDelegateMap.put("PHP_WORDPRESS", new PHPWordpressEntryPointDelegate());
        entryPtDelegateMap.put("PHP_CLI", new PHPCLIEntryPointDelegate());
        entryPtDelegateMap.put("PHP_WEB_SERVICE", new PHPWebServiceEntryPointDelegate());
    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap,
            IExitPointDelegate[] exitPtDelegates,
            ADConcurrentHashMap<String, IExitPointDelegate> genericExitPtDelegates,
            ITransactionMonitor txnMonitor,
            ExitPointDelegateContainer delegateContainer,
            EntryPointDelegateContainer entryPointDelegateContainer)
    {
        // Unlike the five-argument overload, this one does not call super and leaves the
        // exit-point array, generic map and containers untouched; only the six PHP entry-point
        // delegates are added.
        entryPtDelegateMap.put("PHP_WEB", new PHPNormalEntryPointDelegate());
        entryPtDelegateMap.put("PHP_MVC", new PHPMVCEntryPointDelegate());
        entryPtDelegateMap.put("PHP_DRUPAL", new PHPDrupalEntryPointDelegate());
        entryPtDelegateMap.put("PHP_WORDPRESS", new PHPWordpressEntryPointDelegate());
        entryPtDelegateMap.put("PHP_CLI", new PHPCLIEntryPointDelegate());
        entryPtDelegateMap.put("PHP_WEB_SERVICE", new PHPWebServiceEntryPointDelegate());
    }

    @Override
    public AgentType getAgentType()
    {
        return AgentType.PHP_APP_AGENT;
    }

    @Override
    public PHPAgentProtobufs.TransactionConfig notifyTxConfigChange()
    {
        PHPAgentProtobufs.TransactionConfig.Builder txnCfgBuilder = PHPAgentProtobufs.TransactionConfig.newBuilder();
        // Each entry-point key's match-point config is passed to its own type-specific helper, so
        // all six kinds end up in one TransactionConfig message.
        TransactionMatchPointConfig normalMatchPtCfg = getTransactionConfig("PHP_WEB");
        EntryPointProtobufs.addNormalTransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, normalMatchPtCfg);
        TransactionMatchPointConfig mvcMatchPtCfg = getTransactionConfig("PHP_MVC");
        EntryPointProtobufs.addMVCTransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, mvcMatchPtCfg);
        TransactionMatchPointConfig drupalMatchPtCfg = getTransactionConfig("PHP_DRUPAL");
        EntryPointProtobufs.addDrupalTransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, drupalMatchPtCfg);
        TransactionMatchPointConfig wordpressMatchPtCfg = getTransactionConfig("PHP_WORDPRESS");
        EntryPointProtobufs.addWordpressTransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, wordpressMatchPtCfg);
        TransactionMatchPointConfig cliPointCfg = getTransactionConfig("PHP_CLI");
        EntryPointProtobufs.addCLITransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, cliPointCfg);
        TransactionMatchPointConfig webServicePointCfg = getTransactionConfig("PHP_WEB_SERVICE");
        EntryPointProtobufs.addWebServiceTransactionMatchPointConfigToTransactionConfigBuilder(txnCfgBuilder, webServicePointCfg);
        return txnCfgBuilder.build();
    }

    @Override
    public void reportAdditionalMetrics(ICurrentTransactionContext currentTxnCtx, PHPAgentProtobufs.BTMetrics btMetrics)
    {
        // Takes the request's peak memory from the agent's BT metrics and feeds it to the
        // transaction's aggregator, which backs the counter created in
        // createAdditionalBTPerfCounters.
        currentTxnCtx.getTransaction().getPerformanceDataHolder().getPhpMaxMemorySizeAggregator().report(btMetrics.getMaxRequestMemorySize());
    }

    @Override
    public PHPAgentProtobufs.ErrorConfig.Builder notifyErrorConfigChange(ErrorConfiguration errorConfig)
    {
        // The cast throws ClassCastException if a non-PHP ErrorConfiguration is passed.
        PhpErrorConfiguration phpErrorConfig = (PhpErrorConfiguration) errorConfig;
        return ProtoConversionUtil.constructPHPErrorConfig(phpErrorConfig);              
    }

    @Override
    public void setLastUpdatedServiceConfiguration(IAppAgentConfigurationRequest appAgentConfigRequest)
    {
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData)
    {

    }

    @Override
    public PHPAgentProtobufs.ProcessCallGraphRequest attachProcCGReqIfPresent()
    {
        // PHP does not send any call graph request to the controller
        return null;
    }

    @Override
    public void init()
    {

    }

    @Override
    public BusinessTransactionType getOverflowBTType()
    {
        // Overflow transactions are classed as plain PHP web requests, matching the PHP_WEB string
        // returned by getOverflowEntryPointType.
        return BusinessTransactionType.PHP_WEB;
    }

    @Override
    public String getOverflowEntryPointType()
    {
        return "PHP_WEB";
    }

	@Override
	public BackendCfg.BackendConfig constructBackendDiscoveryCfg(Map<String, List<BackendCfg.BackendRule>> backendConfigMap) 
	{
		// Builds a single PHP section and sorts each map entry's rules into it by exit-point type.
		BackendCfg.BackendConfig.Builder pBackendDiscoveryConfig = BackendCfg.BackendConfig.newBuilder();
		BackendCfg.BackendConfig.PHP.Builder phpCfg = BackendCfg.BackendConfig.PHP.newBuilder();
		Set<Entry<String,List<BackendCfg.BackendRule>>> entries = backendConfigMap.entrySet();
		for(Entry<String,List<BackendCfg.BackendRule>> entry : entries)
		{
			// Keys are compared case-sensitively with the enum constant names; for example, the
			// key "DB" sends its whole list to addAllDbBackendConfig, while "db" is only logged.
			if(TransactionExitPointType.CACHE.name().equals(entry.getKey()))
				phpCfg.addAllCacheBackendConfig(entry.getValue());
			else if(TransactionExitPointType.DB.name().equals(entry.getKey()))
				phpCfg.addAllDbBackendConfig(entry.getValue());
			else if(TransactionExitPointType.HTTP.name().equals(entry.getKey()))
				phpCfg.addAllHttpBackendConfig(entry.getValue());
			else if(TransactionExitPointType.WEB_SERVICE.name().equals(entry.getKey()))
				phpCfg.addAllWebServiceBackendConfig(entry.getValue());
			else if(TransactionExitPointType.RABBITMQ.name().equals(entry.getKey()))
				phpCfg.addAllRabbitmqBackendConfig(entry.getValue());
			else
				logger.info("Unknown backend type: " + entry.getKey());
		}
		// The PHP section is set even when the map is empty, so the result always has a PHP
		// definition, possibly with no rules.
		pBackendDiscoveryConfig.setPhpDefinition(phpCfg);
		return pBackendDiscoveryConfig.build();
	}

    @Override
    public String getErrorKey(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId)
    {
        // Only paramValues[0] is read, and it must be a PHPAgentProtobufs.Error; an empty array
        // throws ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
        PHPAgentProtobufs.Error error = (PHPAgentProtobufs.Error) paramValues[0];
        if(error.hasPhpErrorThreshold()){
            // ERROR, WARNING and NOTICE thresholds map to their display keys; any other threshold
            // falls through to null.
            switch (error.getPhpErrorThreshold()){
            case ERROR:
                return "PHP Errors";
            case WARNING:
                return "PHP Warnings";
            case NOTICE:
                return "PHP Notices";
            default:
                break;
            }
        }
        // Also reached when the error has no threshold set.
        return null;
    }
}
