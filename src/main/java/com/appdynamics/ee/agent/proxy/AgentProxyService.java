/*
 * Runs as a standalone process. main resolves the agent settings, starts the agent services and
 * the configuration channel, then blocks in serve. serve answers each socket message through
 * handle, which first records the request's transaction reports and then, if asked, builds a
 * config answer from the controller's last answer. The delegate, the entry point delegate map and
 * the performance counter map are wired together once in the constructor. Transactions are cached
 * by type and name across all requests, so their metrics accumulate for the life of the process.
 */
package com.appdynamics.ee.agent.proxy;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.appdynamics.ee.agent.proxy.php.PhpAgentDelegate;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTPerformanceCounterType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.resolver.AgentSettingsResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.PhpErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

/**
 * The PHP proxy, a program of its own (main). It registers its node with the controller as the
 * delegate's kind of agent and answers PHP agents over a JeroMQ REP socket on 127.0.0.1, at the
 * port of the system property ProxyConstants.PROXY_TCP_REQUEST_PORT_PROP: one ProxyRequest, one
 * ConfigResponse. A config request is answered with the controller's configuration as the delegate
 * translates it; a transaction report goes to its business transaction's calls, time and errors
 * and the delegate's own metrics, each error to the count of its key
 * ("Errors|{key}|Errors per Minute"). The agent's uploader sends them to the controller.
 */
public class AgentProxyService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.AgentProxyService");
    private static final ObjectMapper mapper = new ObjectMapper();

    private final ProxyDelegate delegate;
    private final IConfigurationChannel configChannel;
    private final MetricAggregatorRegistry registry;
    /**
     * This map is passed to delegate.initDelegates. report accepts a transaction only when its
     * entry point type's name is a key here.
     */
    private final ADConcurrentHashMap<String, IEntryPointDelegate> entryPtDelegateMap = new ADConcurrentHashMap<String, IEntryPointDelegate>();
    /**
     * This map is handed to the delegate through setBTPerfCounters. report only forwards
     * additional metrics whose counter type is a key here.
     */
    private final Map<BTPerformanceCounterType, String> btPerfCounters = new EnumMap<BTPerformanceCounterType, String>(BTPerformanceCounterType.class);
    /**
     * Keyed "type|name". Repeated reports of one transaction therefore add to the same metrics
     * object.
     */
    private final ConcurrentMap<String, ProxyAgentBusinessTransaction> transactions = new ConcurrentHashMap<String, ProxyAgentBusinessTransaction>();
    /**
     * Ids start at 1. computeIfAbsent runs its function only for a new key, so repeated reports do
     * not use up ids.
     */
    private final AtomicLong lastTransactionId = new AtomicLong();

    /**
     * Exit point delegates are passed as an empty array and an empty map, so only entry points are
     * set up through the delegate.
     */
    AgentProxyService(ProxyDelegate delegate, IConfigurationChannel configChannel, MetricAggregatorRegistry registry,
                      ITransactionMonitor txnMonitor) {
        this.delegate = delegate;
        this.configChannel = configChannel;
        this.registry = registry;
        delegate.init();
        delegate.initDelegates(entryPtDelegateMap, new IExitPointDelegate[0], new ADConcurrentHashMap<String, IExitPointDelegate>(),
                txnMonitor, new EntryPointDelegateContainer());
        delegate.setBTPerfCounters(btPerfCounters);
    }

    /**
     * Reads the agent's settings (the controller, application, tier and node), builds the agent's
     * component, registers and serves until the process ends.
     */
    public static void main(String[] args) {
        AgentSettingsResolver settings = new AgentSettingsResolver(logger);
        settings.run();
        // Integer.getInteger returns null when the property is unset or not a number, and that
        // stops startup below.
        Integer port = Integer.getInteger(ProxyConstants.PROXY_TCP_REQUEST_PORT_PROP);
        if (!settings.resolutionSucceeded() || port == null) {
            logger.error("The proxy is not started: it needs the controller host, application and tier names and -D"
                    + ProxyConstants.PROXY_TCP_REQUEST_PORT_PROP);
            return;
        }
        ServiceComponent component = new ServiceComponent(settings, null, null);
        component.nodePropertyListeners();
        component.startServices();
        ProxyDelegate delegate = new PhpAgentDelegate();
        ConfigurationChannel channel = component.getConfigurationChannel();
        // The agent type is set before the channel starts, so that the node registers as the
        // delegate's kind of agent.
        channel.setAgentType(delegate.getAgentType());
        channel.start();
        // This must be initialised before serving, because answerConfigRequest reads and updates
        // its latest timestamp.
        ProcessSnapshotHandler.init();
        // serve blocks in its receive loop, so main returns only after that loop ends.
        new AgentProxyService(delegate, channel, component.getMetricAggregatorRegistry(),
                TransactionMonitoringService.getTransactionMonitor()).serve(port);
    }

    private void serve(int port) {
        // Try-with-resources closes the context, and its socket with it, once the loop ends.
        try (ZContext context = new ZContext()) {
            ZMQ.Socket socket = context.createSocket(SocketType.REP);
            socket.bind("tcp://127.0.0.1:" + port);
            logger.info("Serving PHP agents on port " + port);
            byte[] request;
            // A REP socket must alternate receive and send. Each received request therefore gets
            // exactly one send, and handle returns bytes even when it fails.
            while ((request = socket.recv(0)) != null) {
                socket.send(handle(request), 0);
            }
        }
    }

    /**
     * The answer to one request; an empty one when the request fails (logged), as a REP socket
     * must answer each.
     */
    private byte[] handle(byte[] request) {
        try {
            // Reports are recorded before the config is answered, so one request can carry both. A
            // parse error, or a failure in any report or in the config step, yields the empty
            // reply instead.
            PHPAgentProtobufs.ProxyRequest proxyRequest = PHPAgentProtobufs.ProxyRequest.parseFrom(request);
            for (PHPAgentProtobufs.TransactionReport report : proxyRequest.getTransactionsList()) {
                report(report);
            }
            PHPAgentProtobufs.ConfigResponse.Builder response = PHPAgentProtobufs.ConfigResponse.newBuilder();
            // Without a config request the reply is an empty ConfigResponse, which serialises to
            // zero bytes.
            if (proxyRequest.hasConfigRequest()) {
                answerConfigRequest(proxyRequest.getConfigRequest(), response);
            }
            return response.build().toByteArray();
        } catch (Exception e) {
            logger.error("Unable to answer a PHP agent's request", e);
            return new byte[0];
        }
    }

    /**
     * The controller's last answer translated: transaction detection, error detection
     * ("errorConfig"), backend discovery ("backendConfig": rules by exit point type); its process
     * snapshot requests newer than those queued before are queued.
     */
    private void answerConfigRequest(PHPAgentProtobufs.ConfigRequest request, PHPAgentProtobufs.ConfigResponse.Builder response)
            throws Exception {
        delegate.handleConfigExtension(request);
        JsonNode answer = configChannel.getLastControllerAnswer();
        // Before the controller has ever answered, a MissingNode is used. Its has() is false and
        // path() yields missing nodes, so only the transaction config and an empty backend config
        // are set.
        if (answer == null) {
            answer = MissingNode.getInstance();
        }
        // The transaction config is set on every config answer, whatever the controller's answer
        // holds.
        response.setTxConfig(delegate.notifyTxConfigChange());
        if (answer.has("errorConfig")) {
            response.setErrorConfig(delegate.notifyErrorConfigChange(mapper.treeToValue(answer.get("errorConfig"), PhpErrorConfiguration.class)));
        }
        // A LinkedHashMap keeps the exit point types in the order the controller listed them.
        Map<String, List<BackendCfg.BackendRule>> backendRules = new LinkedHashMap<String, List<BackendCfg.BackendRule>>();
        // For example, {"HTTP":[{"name":"r","namingProperties":["HOST"]}]} gives one list under
        // "HTTP" holding the enabled rule r with naming property HOST.
        Iterator<Map.Entry<String, JsonNode>> types = answer.path("backendConfig").fields();
        while (types.hasNext()) {
            Map.Entry<String, JsonNode> type = types.next();
            List<BackendCfg.BackendRule> rules = new ArrayList<BackendCfg.BackendRule>();
            for (JsonNode rule : type.getValue()) {
                BackendCfg.BackendRule.Builder builder = BackendCfg.BackendRule.newBuilder()
                        .setName(rule.path("name").asText()).setEnabled(rule.path("enabled").asBoolean(true));
                for (JsonNode property : rule.path("namingProperties")) {
                    builder.addNamingProperties(property.asText());
                }
                rules.add(builder.build());
            }
            backendRules.put(type.getKey(), rules);
        }
        response.setBackendConfig(delegate.constructBackendDiscoveryCfg(backendRules));
        PHPAgentProtobufs.ProcessCallGraphRequest callGraphRequest = delegate.attachProcCGReqIfPresent();
        if (callGraphRequest != null) {
            response.setProcessCallGraphRequest(callGraphRequest);
        }
        List<ProcessSnapshotNodeRequest> snapshotRequests = new ArrayList<ProcessSnapshotNodeRequest>();
        long latest = ProcessSnapshotHandler.getLatestTimestamp();
        for (JsonNode node : answer.path("processSnapshotRequests")) {
            ProcessSnapshotNodeRequest snapshotRequest = mapper.treeToValue(node, ProcessSnapshotNodeRequest.class);
            // The comparison uses the stored timestamp, not the running latest, so every newer
            // request in one answer is queued. With 100 stored and requests at 120 and 110, both
            // are queued and 120 is stored.
            if (snapshotRequest.getTimestamp() > ProcessSnapshotHandler.getLatestTimestamp()) {
                snapshotRequests.add(snapshotRequest);
                latest = Math.max(latest, snapshotRequest.getTimestamp());
            }
        }
        // This insert also runs with an empty array. In that case latest is unchanged and the
        // stored timestamp stays the same.
        ProcessSnapshotHandler.insert(snapshotRequests.toArray(new ProcessSnapshotNodeRequest[0]));
        ProcessSnapshotHandler.setLatestTimestamp(latest);
    }

    /**
     * A transaction of an entry point type that no delegate takes is dropped (logged). An error
     * with a key makes the transaction an error.
     */
    private void report(PHPAgentProtobufs.TransactionReport report) {
        // For a number with no enum constant, valueOf returns null, which the check below handles.
        EPType.EntryPointType type = EPType.EntryPointType.valueOf(report.getEntryPointType());
        if (type == null || !entryPtDelegateMap.containsKey(type.name())) {
            logger.warn("No entry point delegate for type " + report.getEntryPointType() + ", dropping " + report.getBtName());
            return;
        }
        // The business transaction type is looked up by the same constant name. Each accepted
        // entry point type therefore needs a BusinessTransactionType of that name, or valueOf
        // throws.
        final BusinessTransactionType btType = BusinessTransactionType.valueOf(type.name());
        final String name = report.getBtName();
        // The key looks like "PHP_WEB|/checkout". The transaction and its metrics, named with the
        // business transactions prefix plus the name, are created only on the first report.
        ProxyAgentBusinessTransaction transaction = transactions.computeIfAbsent(btType + "|" + name,
                key -> new ProxyAgentBusinessTransaction(new AgentBusinessTransaction(lastTransactionId.incrementAndGet(), name,
                        btType, new BusinessTransactionMetrics(registry, BusinessTransactionMetrics.BUSINESS_TRANSACTIONS_PREFIX + name))));
        boolean error = false;
        for (PHPAgentProtobufs.Error phpError : report.getErrorsList()) {
            String key = delegate.getErrorKey(null, null, null, new Object[]{phpError}, 0);
            // A null key means the delegate does not count this error, and the error then does not
            // mark the transaction as an error.
            if (key != null) {
                // Each keyed error adds 1, so two errors with the same key in one report add 2 to
                // that key's count.
                registry.getAggregator("Errors|" + key + "|" + BusinessTransactionMetrics.ERRORS_COUNTER_NAME).report(1);
                error = true;
            }
        }
        BusinessTransactionMetrics metrics = transaction.agentBusinessTransaction.getPerformanceDataHolder();
        metrics.reportCall();
        // One response time per report, flagged as an error if any of the report's errors had a
        // key.
        metrics.reportResponseTime(report.getResponseTimeMs(), error);
        BTPerformanceCounter additional = delegate.createAdditionalBTPerfCounters(transaction.componentLinks);
        // Additional metrics need all three conditions: a counter from the delegate, its type
        // present in btPerfCounters, and bt metrics in the report.
        if (additional != null && btPerfCounters.containsKey(additional.getType()) && report.hasBtMetrics()) {
            delegate.reportAdditionalMetrics(new CurrentTransactionContext(transaction.agentBusinessTransaction, null,
                    transaction.componentLinks, true), report.getBtMetrics());
        }
    }

    /**
     * The backend a PHP agent named: by the controller's id when registered, else by the exit call
     * it described. Backends are registered by the controller: registerBackend changes nothing.
     */
    static ProxyExitComponent resolveBackend(boolean isRegistered, PHPAgentProtobufs.BackendIdentifier backendIdentifier,
                                             boolean registerBackend, ExitCallInfo exitCallInfo) {
        // For example, isRegistered false gives ProxyExitComponent(0, exitCallInfo) whatever the
        // identifier holds.
        return new ProxyExitComponent(isRegistered ? backendIdentifier.getRegisteredBackendId() : 0, exitCallInfo);
    }

    /**
     * Pairs a backend id with the exit call's info. resolveBackend puts 0 here for a backend that
     * is not registered.
     */
    static final class ProxyExitComponent {
        final int registeredBackendId;
        final ExitCallInfo exitCallInfo;

        ProxyExitComponent(int registeredBackendId, ExitCallInfo exitCallInfo) {
            this.registeredBackendId = registeredBackendId;
            this.exitCallInfo = exitCallInfo;
        }
    }
}
