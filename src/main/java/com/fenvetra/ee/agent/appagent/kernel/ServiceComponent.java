/*
 * Builds the agent's objects on demand: the constructor only assigns providers, and almost all are
 * DoubleCheck providers, so an object and everything it needs are built on its first get and
 * reused after. LifeCycleManager calls nodePropertyListeners, startServices,
 * getConfigurationChannel().start() and ruleAppliers in that order, and those gets are what create
 * the objects and set off their side effects: the request segment reporter and metric uploader
 * start on the global scheduler, and the Spring Actuator task is scheduled and gets a shutdown
 * hook. Entry and exit interceptors reach the transaction monitor through the ATEPConstructorArgs
 * and AFTEPConstructorArgs holders.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.appdynamics.ee.agent.proxy.snapshot.ProxySnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.kernel.config.ConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointConfiguration;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointEventChannel;
import com.fenvetra.ee.agent.appagent.services.findentrypoint.FindEntryPointScheduler;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionConfiguration;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.TransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor_MembersInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator.SpringActuatorRequestTask;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.MessageChannelReceiveEntryMarker;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationMessageHandlerEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationReceiveEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration.SpringIntegrationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIMetricsConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIMetricsConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIMetricsReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp.OpenAIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.AsyncJerseyClientRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient.JerseyClientReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitEndInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientExitStartInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientMarkerInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientReflectorUtils_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient.QuarkusRestClientRuleApplier_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowAsyncEntryCompletionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowAsyncEntryStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowHttpErrorCodeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowReflectorUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow.UndertowRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsAnnotationEntryInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry.JaxRsRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBExitStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db.VertxDBRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientConfiguration_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientCorrelationInterceptor_Factory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringRESTClientInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSInterceptorPost2dot0;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWSRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring.SpringWebServiceClientInterceptor;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.commonservices.eventgeneration.EventGenerationService;
import com.fenvetra.ee.agent.commonservices.eventgeneration.IEventGenerationService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.ControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;
import com.fenvetra.ee.metrics.MetricUploader;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Provider;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MembersInjectors;

/**
 * The agent's object graph, wired by hand as a generated Dagger component would be: one provider
 * per class, DoubleCheck for singletons, the existing X_Factory.create(...) where there is one.
 * Each class is created in this one place. To add a part: a provider field set in the
 * constructor, an accessor, and its entry in nodePropertyListeners() or ruleAppliers() when it
 * is one.
 */
public class ServiceComponent {

    /**
     * Every provider field is final and assigned once in the constructor; objects are reached only
     * through get, which is where they are built.
     */
    private final Provider<AgentSystemProperties> agentSystemPropertiesProvider;
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
    private final Provider<IBCIEngineService> bciEngineServiceProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
    private final Provider<ControllerHttpClient> controllerHttpClientProvider;
    private final Provider<CloudInstanceIdGetter> cloudInstanceIdGetterProvider;
    private final Provider<ControllerTimeSkewHandler> controllerTimeSkewHandlerProvider;
    private final Provider<ConfigManager> configManagerProvider;
    private final Provider<IConfigManager> iConfigManagerProvider;
    private final Provider<ConfigurationChannel> configurationChannelProvider;
    private final Provider<FindEntryPointEventChannel> findEntryPointEventChannelProvider;
    private final Provider<FindEntryPointScheduler> findEntryPointSchedulerProvider;
    private final Provider<FindEntryPointConfiguration> findEntryPointConfigurationProvider;
    private final Provider<MetricAggregatorRegistry> metricAggregatorRegistryProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;
    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;
    private final Provider<TransactionSnapshotService> transactionSnapshotServiceProvider;
    private final Provider<IEventGenerationService> eventGenerationServiceProvider;
    private final Provider<RequestSegmentDataReporter> requestSegmentDataReporterProvider;
    private final Provider<SnapshotCountTracker> snapshotCountTrackerProvider;
    private final Provider<ErrorMonitor> errorMonitorProvider;
    private final Provider<LogGuidInjectionManager> logGuidInjectionManagerProvider;
    private final Provider<EnrichedLogMetadataInjectionManager> enrichedLogMetadataInjectionManagerProvider;
    private final Provider<LogGuidInjectionConfiguration> logGuidInjectionConfigurationProvider;
    private final Provider<TransactionMonitor> transactionMonitorProvider;
    private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
    private final Provider<MetricUploader> metricUploaderProvider;
    private final Provider<ATEPConstructorArgs> atepConstructorArgsProvider;
    private final Provider<UndertowReflectorUtils> undertowReflectorUtilsProvider;
    private final Provider<UndertowAsyncEntryStartInterceptor> undertowAsyncEntryStartInterceptorProvider;
    private final Provider<UndertowAsyncEntryCompletionInterceptor> undertowAsyncEntryCompletionInterceptorProvider;
    private final Provider<UndertowHttpErrorCodeInterceptor> undertowHttpErrorCodeInterceptorProvider;
    private final Provider<UndertowRuleApplier> undertowRuleApplierProvider;
    private final Provider<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorProvider;
    private final Provider<JaxRsRuleApplier> jaxRsRuleApplierProvider;
    private final Provider<SpringIntegrationMessageHandlerEntryInterceptor> springIntegrationMessageHandlerEntryInterceptorProvider;
    private final Provider<SpringIntegrationReceiveEntryInterceptor> springIntegrationReceiveEntryInterceptorProvider;
    private final Provider<MessageChannelReceiveEntryMarker> messageChannelReceiveEntryMarkerProvider;
    private final Provider<SpringIntegrationRuleApplier> springIntegrationRuleApplierProvider;
    private final Provider<SpringActuatorConfiguration> springActuatorConfigurationProvider;
    private final Provider<SpringActuatorMetricReporter> springActuatorMetricReporterProvider;
    private final Provider<SpringActuatorRequestTask> springActuatorRequestTaskProvider;
    private final Provider<AFTEPConstructorArgs> aftepConstructorArgsProvider;
    private final Provider<TxCorrelator> txCorrelatorProvider;
    private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
    private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;
    private final Provider<ActivityInProcessProducerInterceptor> activityInProcessProducerInterceptorProvider;
    private final Provider<ActivityInProcessConsumerInterceptor> activityInProcessConsumerInterceptorProvider;
    private final Provider<GenericConsumerInterceptor> genericConsumerInterceptorProvider;
    private final Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider;
    private final Provider<OpenAIMetricsConfiguration> openAIMetricsConfigurationProvider;
    private final Provider<OpenAIExitInterceptor> openAIExitInterceptorProvider;
    private final Provider<OpenAIRuleApplier> openAIRuleApplierProvider;
    private final Provider<JerseyClientReflector> jerseyClientReflectorProvider;
    private final Provider<AsyncJerseyClientExitPointInterceptor> asyncJerseyClientExitPointInterceptorProvider;
    private final Provider<AsyncJerseyClientExitStartInterceptor> asyncJerseyClientExitStartInterceptorProvider;
    private final Provider<AsyncJerseyClientExitEndInterceptor> asyncJerseyClientExitEndInterceptorProvider;
    private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
    private final Provider<VertxDBExitInterceptor> vertxDBExitInterceptorProvider;
    private final Provider<VertxDBExitStartInterceptor> vertxDBExitStartInterceptorProvider;
    private final Provider<VertxDBExitEndInterceptor> vertxDBExitEndInterceptorProvider;
    private final Provider<VertxDBRuleApplier> vertxDBRuleApplierProvider;
    private final Provider<SpringRESTClientConfiguration> springRESTClientConfigurationProvider;
    private final Provider<SpringRESTClientCorrelationInterceptor> springRESTClientCorrelationInterceptorProvider;
    private final Provider<SpringRESTClientInterceptor> springRESTClientInterceptorProvider;
    private final Provider<SpringWebServiceClientInterceptor> springWebServiceClientInterceptorProvider;
    private final Provider<SpringWSInterceptorPost2dot0> springWSInterceptorPost2dot0Provider;
    private final Provider<SpringWSRuleApplier> springWSRuleApplierProvider;
    private final Provider<NettyConfiguration> nettyConfigurationProvider;
    private final Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider;
    private final Provider<QuarkusRestClientMarkerInterceptor> quarkusRestClientMarkerInterceptorProvider;
    private final Provider<QuarkusRestClientExitInterceptor> quarkusRestClientExitInterceptorProvider;
    private final Provider<QuarkusRestClientExitStartInterceptor> quarkusRestClientExitStartInterceptorProvider;
    private final Provider<QuarkusRestClientExitEndInterceptor> quarkusRestClientExitEndInterceptorProvider;
    private final Provider<QuarkusRestClientRuleApplier> quarkusRestClientRuleApplierProvider;

    /**
     * A lambda here may read only provider fields assigned above it, as Java's definite assignment
     * rules require for blank finals, so a new provider must go below every provider it uses. The
     * three arguments are captured by the lambdas and read when those run.
     */
    public ServiceComponent(AgentSystemProperties settings, final Instrumentation instrumentation, final String installDir) {
        // Wraps the settings already resolved by AgentEntryPoint, so every get returns that same
        // object and nothing re-reads them.
        agentSystemPropertiesProvider = InstanceFactory.create(settings);
        // Uses InstanceFactory rather than DoubleCheck, so the same object is returned on every
        // get; later providers call getAgentGlobalScheduler() on it to start their periodic work.
        schedulerManagerProvider = InstanceFactory.<IAgentSchedulerManager>create(AgentSchedulerManager::getAgentGlobalScheduler);
        // The one BCI engine service, holding the JVM's Instrumentation; every rule applier and
        // the Jersey RuleSetApplier are given this instance.
        bciEngineServiceProvider = DoubleCheck.provider(() -> new BCIEngineService(instrumentation));
        sensitiveDataScrubberProvider = DoubleCheck.provider(() -> new SensitiveDataScrubber());
        // One controller client, built from the settings, shared by the configuration channel, the
        // find-entry-point channel, the event service, the segment reporter, the metric uploader
        // and the async exit registrar.
        controllerHttpClientProvider = DoubleCheck.provider(() -> new ControllerHttpClient(agentSystemPropertiesProvider.get()));
        // The cloud metadata URL is read from the settings when this getter is first built, not
        // when the constructor runs.
        cloudInstanceIdGetterProvider = DoubleCheck.provider(
                () -> new CloudInstanceIdGetter(agentSystemPropertiesProvider.get().getCloudMetadataUrl()));
        controllerTimeSkewHandlerProvider = DoubleCheck.provider(() -> new ControllerTimeSkewHandler());

        // The channel hands node properties to the config manager, which hands the channel out:
        // the cycle is closed with a DelegateFactory, as Dagger does.
        DelegateFactory<ConfigurationChannel> configurationChannelDelegate = new DelegateFactory<ConfigurationChannel>();
        // ConfigManager is given the delegate provider rather than a channel, so the manager can
        // be built first; the channel's own lambda then calls configManagerProvider.get() and
        // receives that same manager.
        configManagerProvider = DoubleCheck.provider(() -> new ConfigManager(configurationChannelDelegate));
        // The delegated provider must be set before anything calls get on the delegate, whether
        // directly or through configurationChannelProvider, because the delegate has nothing to
        // return until then.
        configurationChannelDelegate.setDelegatedProvider(DoubleCheck.provider(() -> new ConfigurationChannel(
                agentSystemPropertiesProvider.get(), controllerHttpClientProvider.get(), cloudInstanceIdGetterProvider.get(),
                sensitiveDataScrubberProvider.get(), controllerTimeSkewHandlerProvider.get(), configManagerProvider.get(),
                schedulerManagerProvider.get(), installDir)));
        // The channel provider is the delegate itself, so ConfigManager, getConfigurationChannel()
        // and every service given the channel all see the one instance built by the DoubleCheck
        // above.
        configurationChannelProvider = configurationChannelDelegate;
        // Exposes the ConfigManager singleton under its interface; no DoubleCheck is needed
        // because each get just forwards to configManagerProvider.
        iConfigManagerProvider = () -> configManagerProvider.get();

        // The find-entry-point chain: the configuration needs the scheduler, which needs the event
        // channel, which needs the client and the configuration channel; the first get of
        // findEntryPointConfigurationProvider in nodePropertyListeners builds all of them.
        findEntryPointEventChannelProvider = DoubleCheck.provider(
                () -> new FindEntryPointEventChannel(controllerHttpClientProvider.get(), configurationChannelProvider.get()));
        findEntryPointSchedulerProvider = DoubleCheck.provider(
                () -> new FindEntryPointScheduler(schedulerManagerProvider.get(), findEntryPointEventChannelProvider.get()));
        findEntryPointConfigurationProvider = DoubleCheck.provider(() -> new FindEntryPointConfiguration(
                iConfigManagerProvider.get(), schedulerManagerProvider.get(), findEntryPointSchedulerProvider.get()));

        metricAggregatorRegistryProvider = DoubleCheck.provider(() -> new MetricAggregatorRegistry());
        threadLocalManagerProvider = DoubleCheck.provider(() -> new ThreadLocalManager());
        traceContextConfigurationProvider = DoubleCheck.provider(() -> new TraceContextConfiguration(iConfigManagerProvider.get()));
        transactionSnapshotServiceProvider = DoubleCheck.provider(() -> new TransactionSnapshotService(iConfigManagerProvider.get()));
        eventGenerationServiceProvider = DoubleCheck.provider(
                () -> new EventGenerationService(controllerHttpClientProvider.get(), configurationChannelProvider.get()));
        // The reporter is started on the global scheduler inside its provider, so it starts the
        // first time anything needs it; in the start order that is when the snapshot tracker is
        // built for the transaction monitor in nodePropertyListeners, before the configuration
        // channel starts.
        requestSegmentDataReporterProvider = DoubleCheck.provider(() -> {
            RequestSegmentDataReporter reporter = new RequestSegmentDataReporter(controllerHttpClientProvider.get(),
                    configurationChannelProvider.get());
            reporter.start(schedulerManagerProvider.get().getAgentGlobalScheduler());
            return reporter;
        });
        // the PHP proxy, not marked a Java agent, counts its snapshots with its own tracker
        snapshotCountTrackerProvider = DoubleCheck.provider(() -> !AgentProperties.getInstance().isJavaAgent()
                ? new ProxySnapshotCountTracker(schedulerManagerProvider.get().getAgentGlobalScheduler(),
                requestSegmentDataReporterProvider.get(), transactionSnapshotServiceProvider.get(), eventGenerationServiceProvider.get())
                : new SnapshotCountTracker(
                schedulerManagerProvider.get().getAgentGlobalScheduler(), requestSegmentDataReporterProvider.get(),
                transactionSnapshotServiceProvider.get(), eventGenerationServiceProvider.get()));
        // The error monitor and the transaction monitor share the one ThreadLocalManager, as does
        // the JAX-RS interceptor factory.
        errorMonitorProvider = DoubleCheck.provider(() -> new ErrorMonitor(threadLocalManagerProvider.get()));
        logGuidInjectionManagerProvider = DoubleCheck.provider(() -> new LogGuidInjectionManager());
        // One enriched-metadata manager is shared by the log GUID configuration below and by the
        // transaction monitor.
        enrichedLogMetadataInjectionManagerProvider = DoubleCheck.provider(
                () -> new EnrichedLogMetadataInjectionManager(configurationChannelProvider.get()));
        logGuidInjectionConfigurationProvider = DoubleCheck.provider(() -> new LogGuidInjectionConfiguration(
                iConfigManagerProvider.get(), enrichedLogMetadataInjectionManagerProvider.get()));
        // The transaction monitor's first get builds all nine of its dependencies, including the
        // snapshot tracker and, through it, the started segment reporter; the ATEP and AFTEP
        // argument holders, TxCorrelator, the activity interceptors and several members injectors
        // all hand out this same monitor.
        transactionMonitorProvider = DoubleCheck.provider(() -> new TransactionMonitor(threadLocalManagerProvider.get(),
                iConfigManagerProvider.get(), traceContextConfigurationProvider.get(), metricAggregatorRegistryProvider.get(),
                snapshotCountTrackerProvider.get(), requestSegmentDataReporterProvider.get(), errorMonitorProvider.get(),
                logGuidInjectionManagerProvider.get(), enrichedLogMetadataInjectionManagerProvider.get()));
        // Built only when startServices asks for it, which also builds the transaction monitor if
        // nothing has yet.
        transactionMonitoringServiceProvider = DoubleCheck.provider(
                () -> new TransactionMonitoringService(transactionMonitorProvider.get()));
        // The upload interval is read from the settings in seconds, and the uploader starts on the
        // global scheduler as soon as it is built, so a single get both creates and starts it.
        metricUploaderProvider = DoubleCheck.provider(() -> {
            MetricUploader uploader = new MetricUploader(metricAggregatorRegistryProvider.get(), controllerHttpClientProvider.get(),
                    configurationChannelProvider.get(), agentSystemPropertiesProvider.get().getMetricsIntervalSeconds());
            uploader.start(schedulerManagerProvider.get().getAgentGlobalScheduler());
            return uploader;
        });
        // Entry-side argument holder pairing the monitor with the trace-context configuration; the
        // Undertow, JAX-RS, Spring Integration, Jersey start, Vert.x start, Spring WS and Quarkus
        // interceptors take it.
        atepConstructorArgsProvider = DoubleCheck.provider(
                () -> new ATEPConstructorArgs(transactionMonitorProvider.get(), traceContextConfigurationProvider.get()));

        undertowReflectorUtilsProvider = DoubleCheck.provider(() -> new UndertowReflectorUtils());
        undertowAsyncEntryStartInterceptorProvider = DoubleCheck.provider(() -> new UndertowAsyncEntryStartInterceptor(
                atepConstructorArgsProvider.get(), undertowReflectorUtilsProvider.get()));
        undertowAsyncEntryCompletionInterceptorProvider = DoubleCheck.provider(
                () -> new UndertowAsyncEntryCompletionInterceptor(atepConstructorArgsProvider.get()));
        undertowHttpErrorCodeInterceptorProvider = DoubleCheck.provider(
                () -> new UndertowHttpErrorCodeInterceptor(atepConstructorArgsProvider.get()));
        // Each rule applier is given only the BCI engine service; its interceptors are bound and
        // its rules applied only when ruleAppliers() is walked by LifeCycleManager.
        undertowRuleApplierProvider = DoubleCheck.provider(() -> new UndertowRuleApplier(bciEngineServiceProvider.get()));
        // Built through the generated factory, which takes providers and resolves them on its
        // first get; noOp means no members are injected afterwards, and the acceptor's DoubleCheck
        // is made inline, so its one instance is reachable only by this interceptor.
        jaxRsAnnotationEntryInterceptorProvider = DoubleCheck.provider(JaxRsAnnotationEntryInterceptor_Factory.create(
                MembersInjectors.<JaxRsAnnotationEntryInterceptor>noOp(), atepConstructorArgsProvider,
                DoubleCheck.provider(JaxRsTransactionAcceptor::new), threadLocalManagerProvider, traceContextConfigurationProvider));
        jaxRsRuleApplierProvider = DoubleCheck.provider(() -> new JaxRsRuleApplier(bciEngineServiceProvider.get()));

        springIntegrationMessageHandlerEntryInterceptorProvider = DoubleCheck.provider(
                () -> new SpringIntegrationMessageHandlerEntryInterceptor(atepConstructorArgsProvider.get()));
        springIntegrationReceiveEntryInterceptorProvider = DoubleCheck.provider(
                () -> new SpringIntegrationReceiveEntryInterceptor(atepConstructorArgsProvider.get()));
        messageChannelReceiveEntryMarkerProvider = DoubleCheck.provider(
                () -> new MessageChannelReceiveEntryMarker(atepConstructorArgsProvider.get()));
        springIntegrationRuleApplierProvider = DoubleCheck.provider(
                () -> new SpringIntegrationRuleApplier(bciEngineServiceProvider.get()));

        // The factory receives the config manager's provider, not an instance, so the manager is
        // resolved only when the configuration is built.
        springActuatorConfigurationProvider = DoubleCheck.provider(SpringActuatorConfiguration_Factory.create(iConfigManagerProvider));
        springActuatorMetricReporterProvider = DoubleCheck.provider(
                () -> new SpringActuatorMetricReporter(metricAggregatorRegistryProvider.get()));
        // The first get schedules the task at a fixed rate of 60 seconds, first run after 60
        // seconds, and registers a JVM shutdown hook that runs clean on its own named thread;
        // later gets return the same task, so it is never scheduled twice.
        springActuatorRequestTaskProvider = DoubleCheck.provider(() -> {
            SpringActuatorRequestTask task = new SpringActuatorRequestTask(springActuatorMetricReporterProvider.get(),
                    springActuatorConfigurationProvider.get());
            schedulerManagerProvider.get().getAgentGlobalScheduler().scheduleAtFixedRate(task, 60, 60, AgentTimeUnit.SECONDS);
            Runtime.getRuntime().addShutdownHook(new Thread(task::clean, "fenvetra-spring-actuator-clean"));
            return task;
        });

        // Exit-side argument holder; unlike ATEPConstructorArgs it carries the monitor alone.
        aftepConstructorArgsProvider = DoubleCheck.provider(() -> new AFTEPConstructorArgs(transactionMonitorProvider.get()));
        txCorrelatorProvider = DoubleCheck.provider(() -> new TxCorrelator(transactionMonitorProvider.get()));
        asyncExitADDRegInfoRegistryProvider = DoubleCheck.provider(() -> new AsyncExitADDRegInfoRegistry());
        // The registrar uses the controller client and the global scheduler; it and the registry
        // below are shared by the Jersey, Vert.x DB and Quarkus exit interceptors.
        asyncExitADDRegistrarProvider = DoubleCheck.provider(() -> new AsyncExitADDRegistrar(controllerHttpClientProvider.get(),
                schedulerManagerProvider.get().getAgentGlobalScheduler()));
        activityInProcessProducerInterceptorProvider = DoubleCheck.provider(
                () -> new ActivityInProcessProducerInterceptor(transactionMonitorProvider.get()));
        activityInProcessConsumerInterceptorProvider = DoubleCheck.provider(
                () -> new ActivityInProcessConsumerInterceptor(transactionMonitorProvider.get()));
        genericConsumerInterceptorProvider = DoubleCheck.provider(() -> new GenericConsumerInterceptor(transactionMonitorProvider.get()));

        // One OpenAI metrics reporter, fed to both the OpenAI configuration and the exit
        // interceptor, writes into the shared aggregator registry.
        openAIMetricsReporterProvider = DoubleCheck.provider(() -> new OpenAIMetricsReporter(metricAggregatorRegistryProvider.get()));
        openAIMetricsConfigurationProvider = DoubleCheck.provider(
                OpenAIMetricsConfiguration_Factory.create(iConfigManagerProvider, openAIMetricsReporterProvider));
        // The factory constructs the interceptor and then runs the members injector, which sets
        // the transaction monitor and the scrubber from their providers before the instance is
        // handed out.
        openAIExitInterceptorProvider = DoubleCheck.provider(OpenAIExitInterceptor_Factory.create(
                AFastTransactionExitPointInterceptor_MembersInjector.<OpenAIExitInterceptor>create(transactionMonitorProvider,
                        sensitiveDataScrubberProvider),
                sensitiveDataScrubberProvider, openAIMetricsReporterProvider, openAIMetricsConfigurationProvider));
        openAIRuleApplierProvider = DoubleCheck.provider(() -> new OpenAIRuleApplier(bciEngineServiceProvider.get()));
        jerseyClientReflectorProvider = DoubleCheck.provider(() -> new JerseyClientReflector());
        // The three Jersey interceptors share one JerseyClientReflector, and the exit-point and
        // end interceptors share the same async exit registrar and registry.
        asyncJerseyClientExitPointInterceptorProvider = DoubleCheck.provider(() -> new AsyncJerseyClientExitPointInterceptor(
                aftepConstructorArgsProvider.get(), sensitiveDataScrubberProvider.get(), txCorrelatorProvider.get(),
                asyncExitADDRegistrarProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), jerseyClientReflectorProvider.get()));
        asyncJerseyClientExitStartInterceptorProvider = DoubleCheck.provider(() -> new AsyncJerseyClientExitStartInterceptor(
                atepConstructorArgsProvider.get(), jerseyClientReflectorProvider.get()));
        asyncJerseyClientExitEndInterceptorProvider = DoubleCheck.provider(() -> new AsyncJerseyClientExitEndInterceptor(
                aftepConstructorArgsProvider.get(), asyncExitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get(),
                asyncExitADDRegInfoRegistryProvider.get(), jerseyClientReflectorProvider.get()));

        // This one JDBC configuration is both registered as a node property listener and given to
        // the Vert.x DB exit interceptor.
        jdbcConfigurationProvider = DoubleCheck.provider(() -> new JDBCConfiguration(iConfigManagerProvider.get()));
        // Built in two steps: the constructor gets the registrar, registry, a VertxDBReflector
        // made here and the JDBC configuration, then injectMembers sets the monitor and scrubber;
        // as the provider is a DoubleCheck, only one reflector is ever made.
        vertxDBExitInterceptorProvider = DoubleCheck.provider(() -> MembersInjectors.injectMembers(
                AFastTransactionExitPointInterceptor_MembersInjector.<VertxDBExitInterceptor>create(transactionMonitorProvider,
                        sensitiveDataScrubberProvider),
                new VertxDBExitInterceptor(asyncExitADDRegistrarProvider.get(), asyncExitADDRegInfoRegistryProvider.get(),
                        new VertxDBReflector(), jdbcConfigurationProvider.get())));
        vertxDBExitStartInterceptorProvider = DoubleCheck.provider(
                () -> new VertxDBExitStartInterceptor(atepConstructorArgsProvider.get()));
        vertxDBExitEndInterceptorProvider = DoubleCheck.provider(() -> new VertxDBExitEndInterceptor(aftepConstructorArgsProvider.get(),
                asyncExitADDRegInfoRegistryProvider.get(), asyncExitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get()));
        vertxDBRuleApplierProvider = DoubleCheck.provider(() -> new VertxDBRuleApplier(bciEngineServiceProvider.get()));
        springRESTClientConfigurationProvider = DoubleCheck.provider(SpringRESTClientConfiguration_Factory.create(iConfigManagerProvider));
        // The correlation interceptor is given the monitoring service's provider and the
        // correlator and configuration providers, all resolved when its factory first builds it.
        springRESTClientCorrelationInterceptorProvider = DoubleCheck.provider(SpringRESTClientCorrelationInterceptor_Factory.create(
                MembersInjectors.noOp(), transactionMonitoringServiceProvider,
                txCorrelatorProvider, springRESTClientConfigurationProvider));
        springRESTClientInterceptorProvider = DoubleCheck.provider(() -> new SpringRESTClientInterceptor(
                aftepConstructorArgsProvider.get(), sensitiveDataScrubberProvider.get()));
        springWebServiceClientInterceptorProvider = DoubleCheck.provider(
                () -> new SpringWebServiceClientInterceptor(aftepConstructorArgsProvider.get()));
        springWSInterceptorPost2dot0Provider = DoubleCheck.provider(
                () -> new SpringWSInterceptorPost2dot0(atepConstructorArgsProvider.get()));
        springWSRuleApplierProvider = DoubleCheck.provider(() -> new SpringWSRuleApplier(bciEngineServiceProvider.get()));
        // One Netty configuration is shared by the Quarkus marker and exit interceptors.
        nettyConfigurationProvider = DoubleCheck.provider(() -> new NettyConfiguration());
        quarkusRestClientReflectorUtilsProvider = DoubleCheck.provider(QuarkusRestClientReflectorUtils_Factory.create());
        quarkusRestClientMarkerInterceptorProvider = DoubleCheck.provider(QuarkusRestClientMarkerInterceptor_Factory.create(
                MembersInjectors.<QuarkusRestClientMarkerInterceptor>noOp(), nettyConfigurationProvider));
        // Members are injected after construction as for the OpenAI interceptor; the rest of its
        // arguments are passed as providers and resolved on its first get.
        quarkusRestClientExitInterceptorProvider = DoubleCheck.provider(QuarkusRestClientExitInterceptor_Factory.create(
                AFastTransactionExitPointInterceptor_MembersInjector.<QuarkusRestClientExitInterceptor>create(transactionMonitorProvider,
                        sensitiveDataScrubberProvider), atepConstructorArgsProvider, asyncExitADDRegInfoRegistryProvider,
                asyncExitADDRegistrarProvider, txCorrelatorProvider, sensitiveDataScrubberProvider,
                quarkusRestClientReflectorUtilsProvider, nettyConfigurationProvider));
        quarkusRestClientExitStartInterceptorProvider = DoubleCheck.provider(QuarkusRestClientExitStartInterceptor_Factory.create(
                MembersInjectors.<QuarkusRestClientExitStartInterceptor>noOp(), quarkusRestClientReflectorUtilsProvider,
                atepConstructorArgsProvider));
        quarkusRestClientExitEndInterceptorProvider = DoubleCheck.provider(QuarkusRestClientExitEndInterceptor_Factory.create(
                AFastTransactionExitPointInterceptor_MembersInjector.<QuarkusRestClientExitEndInterceptor>create(transactionMonitorProvider,
                        sensitiveDataScrubberProvider), aftepConstructorArgsProvider, asyncExitADDRegistrarProvider,
                sensitiveDataScrubberProvider, asyncExitADDRegInfoRegistryProvider, quarkusRestClientReflectorUtilsProvider));
        // This applier also takes the config manager, and it appears in both nodePropertyListeners
        // and ruleAppliers; the DoubleCheck makes those the same instance.
        quarkusRestClientRuleApplierProvider = DoubleCheck.provider(
                QuarkusRestClientRuleApplier_Factory.create(bciEngineServiceProvider, iConfigManagerProvider));
    }

    /**
     * Creates (once) the services that run by themselves: the transaction monitoring service,
     * which makes the monitor reachable from code the component does not build, the metric
     * uploader and the Spring Actuator poll (once a minute).
     */
    public void startServices() {
        // A repeated call does nothing new, since each get returns the instance already built; the
        // uploader and actuator task start their scheduled work the first time they are built
        // here.
        transactionMonitoringServiceProvider.get();
        metricUploaderProvider.get();
        springActuatorRequestTaskProvider.get();
    }

    /**
     * Creates (once) every object with @NodeProperty methods; each registers itself with the
     * config manager as it is made.
     */
    public List<Object> nodePropertyListeners() {
        // The gets are what count: building each object registers it with the config manager;
        // LifeCycleManager discards the returned list, and calls this before starting the
        // configuration channel.
        List<Object> listeners = new ArrayList<Object>();
        listeners.add(findEntryPointConfigurationProvider.get());
        listeners.add(traceContextConfigurationProvider.get());
        listeners.add(transactionSnapshotServiceProvider.get());
        listeners.add(logGuidInjectionConfigurationProvider.get());
        // In the start order this is where the transaction monitor and its whole chain, including
        // the started segment reporter, are first built.
        listeners.add(transactionMonitorProvider.get());
        listeners.add(springActuatorConfigurationProvider.get());
        listeners.add(jdbcConfigurationProvider.get());
        listeners.add(springRESTClientConfigurationProvider.get());
        listeners.add(openAIMetricsConfigurationProvider.get());
        listeners.add(quarkusRestClientRuleApplierProvider.get());
        return listeners;
    }

    /**
     * Every rule applier, whose interceptors are bound and rules applied at start.
     */
    public List<IRuleApplier> ruleAppliers() {
        // Each call builds a new list, new wrapper objects and a new Jersey RuleSetApplier, though
        // the appliers and interceptors they reach are the DoubleCheck singletons;
        // LifeCycleManager binds then applies each entry in list order before moving to the next.
        List<IRuleApplier> ruleAppliers = new ArrayList<IRuleApplier>();
        // The Undertow applier is adapted to IRuleApplier: bindInterceptors and applyRules are
        // forwarded, and unapply does nothing, so its rules stay in place.
        final UndertowRuleApplier undertowRuleApplier = undertowRuleApplierProvider.get();
        ruleAppliers.add(new IRuleApplier() {
            public void bindInterceptors() {
                undertowRuleApplier.bindInterceptors();
            }

            public void apply() {
                undertowRuleApplier.applyRules();
            }

            public void unapply() {
            }
        });
        // These two are added as they are, being IRuleApplier themselves.
        ruleAppliers.add(jaxRsRuleApplierProvider.get());
        ruleAppliers.add(springIntegrationRuleApplierProvider.get());
        // the in-process activity interceptors, which other rule sets name
        ruleAppliers.add(new IRuleApplier() {
            public void bindInterceptors() {
                // Binding is keyed by the interceptor's class name, so binding another instance of
                // the same class would replace this one.
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInProcessProducerInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(activityInProcessConsumerInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(genericConsumerInterceptor());
            }

            // These interceptors have no rules of their own to apply.
            public void apply() {
            }

            public void unapply() {
            }
        });
        ruleAppliers.add(openAIRuleApplierProvider.get());
        // Built on every call of this method, with its own logger and the rule set read from a new
        // AsyncJerseyClientRules.
        final RuleSetApplier jerseyRules = new RuleSetApplier(ADLoggerFactory.getLogger("com.fenvetra.tm.async.jerseyclient"),
                bciEngineServiceProvider.get(), new AsyncJerseyClientRules().getRuleSet());
        ruleAppliers.add(new IRuleApplier() {
            public void bindInterceptors() {
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncJerseyClientExitPointInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncJerseyClientExitStartInterceptor());
                FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(asyncJerseyClientExitEndInterceptor());
            }

            public void apply() {
                jerseyRules.applyRules();
            }

            public void unapply() {
                // Unlike the Undertow, Vert.x DB and Spring WS wrappers, whose unapply does
                // nothing, this one removes the rules it applied.
                jerseyRules.unapplyRules();
            }
        });
        // Adapted in the same way as the Undertow applier, forwarding bindInterceptors and
        // applyRules.
        final VertxDBRuleApplier vertxDBRuleApplier = vertxDBRuleApplierProvider.get();
        ruleAppliers.add(new IRuleApplier() {
            public void bindInterceptors() {
                vertxDBRuleApplier.bindInterceptors();
            }

            public void apply() {
                vertxDBRuleApplier.applyRules();
            }

            public void unapply() {
            }
        });
        // Its interceptors are not bound here; this wrapper only applies the rules.
        final SpringWSRuleApplier springWSRuleApplier = springWSRuleApplierProvider.get();
        ruleAppliers.add(new IRuleApplier() {
            public void bindInterceptors() {
            }

            public void apply() {
                springWSRuleApplier.applyRules();
            }

            public void unapply() {
            }
        });
        // Last in the list, so its interceptors are bound and rules applied after every applier
        // above.
        ruleAppliers.add(quarkusRestClientRuleApplierProvider.get());
        return ruleAppliers;
    }

    public IAgentSchedulerManager getSchedulerManager() {
        return schedulerManagerProvider.get();
    }

    public IBCIEngineService getBCIEngineService() {
        return bciEngineServiceProvider.get();
    }

    /**
     * Returns the channel through the delegate, so it is the instance ConfigManager holds;
     * LifeCycleManager starts it after the listeners and services have been built.
     */
    public ConfigurationChannel getConfigurationChannel() {
        return configurationChannelProvider.get();
    }

    public MetricAggregatorRegistry getMetricAggregatorRegistry() {
        return metricAggregatorRegistryProvider.get();
    }

    /**
     * Each interceptor accessor returns its one instance, building it and its dependencies on the
     * first call; DoubleCheck makes concurrent first calls still build only one.
     */
    public UndertowAsyncEntryStartInterceptor undertowAsyncEntryStartInterceptor() {
        return undertowAsyncEntryStartInterceptorProvider.get();
    }

    public UndertowAsyncEntryCompletionInterceptor undertowAsyncEntryCompletionInterceptor() {
        return undertowAsyncEntryCompletionInterceptorProvider.get();
    }

    public UndertowHttpErrorCodeInterceptor undertowHttpErrorCodeInterceptor() {
        return undertowHttpErrorCodeInterceptorProvider.get();
    }

    public JaxRsAnnotationEntryInterceptor jaxRsAnnotationEntryInterceptor() {
        return jaxRsAnnotationEntryInterceptorProvider.get();
    }

    public SpringIntegrationMessageHandlerEntryInterceptor springIntegrationMessageHandlerEntryInterceptor() {
        return springIntegrationMessageHandlerEntryInterceptorProvider.get();
    }

    public SpringIntegrationReceiveEntryInterceptor springIntegrationReceiveEntryInterceptor() {
        return springIntegrationReceiveEntryInterceptorProvider.get();
    }

    public MessageChannelReceiveEntryMarker messageChannelReceiveEntryMarker() {
        return messageChannelReceiveEntryMarkerProvider.get();
    }

    /**
     * The activity binding wrapper in ruleAppliers uses these three accessors, so they return the
     * instances bound under their class names.
     */
    public ActivityInProcessProducerInterceptor activityInProcessProducerInterceptor() {
        return activityInProcessProducerInterceptorProvider.get();
    }

    public ActivityInProcessConsumerInterceptor activityInProcessConsumerInterceptor() {
        return activityInProcessConsumerInterceptorProvider.get();
    }

    public GenericConsumerInterceptor genericConsumerInterceptor() {
        return genericConsumerInterceptorProvider.get();
    }

    public OpenAIExitInterceptor openAIExitInterceptor() {
        return openAIExitInterceptorProvider.get();
    }

    /**
     * The Jersey binding wrapper calls this and the next two accessors, so the bound instances are
     * these singletons.
     */
    public AsyncJerseyClientExitPointInterceptor asyncJerseyClientExitPointInterceptor() {
        return asyncJerseyClientExitPointInterceptorProvider.get();
    }

    public AsyncJerseyClientExitStartInterceptor asyncJerseyClientExitStartInterceptor() {
        return asyncJerseyClientExitStartInterceptorProvider.get();
    }

    public AsyncJerseyClientExitEndInterceptor asyncJerseyClientExitEndInterceptor() {
        return asyncJerseyClientExitEndInterceptorProvider.get();
    }

    /**
     * The same instance that was registered as a listener in nodePropertyListeners and passed to
     * the Vert.x DB exit interceptor.
     */
    public JDBCConfiguration getJDBCConfiguration() {
        return jdbcConfigurationProvider.get();
    }

    /**
     * Returns the instance already given its monitor and scrubber by injectMembers in the
     * constructor's provider.
     */
    public VertxDBExitInterceptor vertxDBExitInterceptor() {
        return vertxDBExitInterceptorProvider.get();
    }

    public VertxDBExitStartInterceptor vertxDBExitStartInterceptor() {
        return vertxDBExitStartInterceptorProvider.get();
    }

    public VertxDBExitEndInterceptor vertxDBExitEndInterceptor() {
        return vertxDBExitEndInterceptorProvider.get();
    }

    /**
     * The first call resolves the monitoring service through its provider, which also builds the
     * transaction monitor if startServices has not run.
     */
    public SpringRESTClientCorrelationInterceptor springRESTClientCorrelationInterceptor() {
        return springRESTClientCorrelationInterceptorProvider.get();
    }

    public SpringRESTClientInterceptor springRESTClientInterceptor() {
        return springRESTClientInterceptorProvider.get();
    }

    public SpringWebServiceClientInterceptor springWebServiceClientInterceptor() {
        return springWebServiceClientInterceptorProvider.get();
    }

    public SpringWSInterceptorPost2dot0 springWSInterceptorPost2dot0() {
        return springWSInterceptorPost2dot0Provider.get();
    }

    /**
     * The Quarkus marker and exit accessors share the one Netty configuration built above.
     */
    public QuarkusRestClientMarkerInterceptor quarkusRestClientMarkerInterceptor() {
        return quarkusRestClientMarkerInterceptorProvider.get();
    }

    public QuarkusRestClientExitInterceptor quarkusRestClientExitInterceptor() {
        return quarkusRestClientExitInterceptorProvider.get();
    }

    public QuarkusRestClientExitStartInterceptor quarkusRestClientExitStartInterceptor() {
        return quarkusRestClientExitStartInterceptorProvider.get();
    }

    /**
     * Its members injector has already set the monitor and scrubber by the time this instance is
     * returned.
     */
    public QuarkusRestClientExitEndInterceptor quarkusRestClientExitEndInterceptor() {
        return quarkusRestClientExitEndInterceptorProvider.get();
    }
}
