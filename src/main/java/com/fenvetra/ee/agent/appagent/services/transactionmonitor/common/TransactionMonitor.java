package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.EnrichedLogMetadataInjectionManager;
import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.snapshot.callstack.SnapshotCountTracker;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.MetricAggregatorRegistry;
import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The one place that starts, continues and ends business transactions. A transaction starts on a
 * thread with no current one; when an incoming correlation header was set up on the thread, it
 * continues the caller's transaction (its name, request GUID and tier chain), else it originates
 * with a new request GUID. At its end its calls, response time and errors go to its metrics and
 * its snapshot, when it got one within the snapshot limits, is queued for the controller. While it
 * runs its request GUID (or the enriched metadata) is in the logging libraries' MDC. Objects
 * handed between threads are tracked in weak identity maps.
 */
@Singleton
@NodePropertyListener(id = "TransactionMonitor")
public class TransactionMonitor implements ITransactionMonitor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TransactionMonitor");

    private static final String SPRING_INTEGRATION_ENTRY_POINTS = "enable-spring-integration-entry-points";

    private final ThreadLocalManager threadLocalManager;
    private final IConfigManager configManager;
    private final TraceContextConfiguration traceContextConfiguration;
    private final MetricAggregatorRegistry metricAggregatorRegistry;
    private final SnapshotCountTracker snapshotCountTracker;
    private final RequestSegmentDataReporter rsdReporter;
    private final ErrorMonitor errorMonitor;
    private final LogGuidInjectionManager logGuidInjectionManager;
    private final EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;

    private final AtomicLong lastTransactionId = new AtomicLong();
    private final ConcurrentMap<String, AgentBusinessTransaction> transactions = new ConcurrentHashMap<String, AgentBusinessTransaction>();
    private final ConcurrentMap<String, BusinessTransactionMetrics> backendMetrics = new ConcurrentHashMap<String, BusinessTransactionMetrics>();
    private final ConcurrentMap<Object, Object> objectsAcrossThreads = new MapMaker().weakKeys().makeMap();
    private final ConcurrentMap<Object, Object> asyncExitCorrelationInfos = new MapMaker().weakKeys().makeMap();
    private final ConcurrentMap<Object, ITransactionContinuationInfo> activities = new MapMaker().weakKeys().makeMap();

    private volatile boolean springIntegrationEntryPointDetectionEnabled = false;

    @Inject
    public TransactionMonitor(ThreadLocalManager threadLocalManager, IConfigManager configManager,
                              TraceContextConfiguration traceContextConfiguration,
                              MetricAggregatorRegistry metricAggregatorRegistry, SnapshotCountTracker snapshotCountTracker,
                              RequestSegmentDataReporter rsdReporter, ErrorMonitor errorMonitor,
                              LogGuidInjectionManager logGuidInjectionManager,
                              EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager) {
        this.threadLocalManager = threadLocalManager;
        this.configManager = configManager;
        this.traceContextConfiguration = traceContextConfiguration;
        this.metricAggregatorRegistry = metricAggregatorRegistry;
        this.snapshotCountTracker = snapshotCountTracker;
        this.rsdReporter = rsdReporter;
        this.errorMonitor = errorMonitor;
        this.logGuidInjectionManager = logGuidInjectionManager;
        this.enrichedLogMetadataInjectionManager = enrichedLogMetadataInjectionManager;
        configManager.registerConfigPropertyChangeListener(this);
    }

    public IBTContext getBTContext() {
        return threadLocalManager.heavyDutyExtractOrCreateBTContext();
    }

    public ICurrentTransactionContext getCurrentTransaction() {
        return getBTContext().getCurrentTransaction();
    }

    public IConfigurationChannel getConfigChannel() {
        return configManager.getIConfigChannel();
    }

    public TraceContextConfiguration getTraceContextConfiguration() {
        return traceContextConfiguration;
    }

    /**
     * This tier's id from the controller; 0 until the node has registered.
     */
    public long getComponentID() {
        IConfigurationChannel configChannel = getConfigChannel();
        return configChannel == null ? 0L : configChannel.getComponentID();
    }

    public ErrorMonitor getErrorMonitor() {
        return errorMonitor;
    }

    public boolean isSpringIntegrationEntryPointDetectionEnabled() {
        return springIntegrationEntryPointDetectionEnabled;
    }

    @NodeProperty(key = SPRING_INTEGRATION_ENTRY_POINTS, description = "start business transactions at Spring Integration message handlers",
            defaultValue = "false")
    public void setSpringIntegrationEntryPointDetectionEnabled(boolean enabled) {
        springIntegrationEntryPointDetectionEnabled = enabled;
    }

    // +++ correlation and trace context

    public boolean setUpCorrelation(String correlationHeader) {
        return setUpRequestContext(correlationHeader, false);
    }

    public void setUpCorrelationSelfCleanup(String correlationHeader) {
        setUpRequestContext(correlationHeader, true);
    }

    private boolean setUpRequestContext(String correlationHeader, boolean selfCleanup) {
        IBTContext btContext = getBTContext();
        if (btContext.getCurrentRequestContext() != null) {
            return false;
        }
        CorrelationHeader header = CorrelationHeader.parse(correlationHeader);
        if (header == null) {
            logger.debugParams("Ignoring correlation header not in our format: {}", correlationHeader);
            return false;
        }
        btContext.setCorrelationHeader(correlationHeader);
        btContext.setCRC(new CurrentRequestContext(header, selfCleanup));
        btContext.linkCorrelationHeaderToCRC();
        String applicationName = getConfigChannel().getApplicationName();
        if (header.getApplicationName() != null && !header.getApplicationName().equals(applicationName)) {
            btContext.setCrossAppBreadCrumb(new CrossAppBreadCrumb(header.getApplicationName(), header.getBtName()));
        }
        return true;
    }

    /**
     * Removes the thread's request context and its correlation header, as the entry point that set
     * them up leaves.
     */
    public void removeRequestContext() {
        IBTContext btContext = getBTContext();
        btContext.removeRequestContext();
        btContext.setCorrelationHeader(null);
        btContext.setCrossAppBreadCrumb(null);
    }

    public void setUpTraceContext(String traceparent, String tracestate) {
        TraceContext traceContext = TraceContext.parse(traceparent, tracestate);
        if (traceContext == null) {
            logger.debugParams("Ignoring invalid traceparent: {}", traceparent);
            return;
        }
        getBTContext().setTraceContext(traceContext);
    }

    // +++ start and end

    /**
     * Starts a transaction on this thread, or continues the caller's when a correlation header was
     * set up: then its name is the caller's. Null when a transaction is already current or there
     * is no name.
     */
    public ICurrentTransactionContext startTransaction(String btName, BusinessTransactionType btType) {
        IBTContext btContext = getBTContext();
        if (btContext.getCurrentTransaction() != null) {
            return null;
        }
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        CorrelationHeader incoming = crc == null ? null : crc.getCorrelationHeader();
        String name = incoming != null ? incoming.getBtName() : btName;
        if (name == null || name.isEmpty()) {
            return null;
        }
        String requestGUID = incoming != null ? incoming.getRequestGUID() : UUID.randomUUID().toString();
        List<ComponentLink> callerChain = incoming != null ? incoming.getComponentChain() : Collections.<ComponentLink>emptyList();
        CurrentTransactionContext ctc = new CurrentTransactionContext(registerTransaction(name, btType), requestGUID,
                callerChain, incoming == null);
        if (traceContextConfiguration.isPropagationEnabled()) {
            TraceContext traceContext = btContext.getTraceContext();
            btContext.setTraceContext(traceContext == null ? TraceContext.newRoot() : traceContext.newChild());
        }
        startSnapshotIfAllowed(ctc, incoming);
        btContext.setCTC(ctc);
        LogGuidInjectionManager injectionManager = enrichedLogMetadataInjectionManager.isEnabled()
                ? enrichedLogMetadataInjectionManager : logGuidInjectionManager;
        ctc.setLogGuidInjectionManager(injectionManager);
        injectionManager.onStart(ctc);
        logger.debugParams("Started {}", ctc);
        return ctc;
    }

    /**
     * An originating transaction takes a snapshot when the limits allow; a continuing one only when
     * its caller takes one too.
     */
    private void startSnapshotIfAllowed(CurrentTransactionContext ctc, CorrelationHeader incoming) {
        boolean originating = incoming == null;
        if (!originating && !incoming.isSnapshotEnabled()) {
            return;
        }
        if (snapshotCountTracker.canTakeSample() && snapshotCountTracker.isWithinLimits(originating, false, ctc)) {
            snapshotCountTracker.snapshotStarted(originating, false);
            ctc.setSnapshot(new Snapshot(ctc.getTransaction().getName(), ctc.getTransaction().getId(),
                    ctc.getRequestGUID(), ctc.getCallerComponentList(), ctc.getStartTimeInMS()));
        }
    }

    private AgentBusinessTransaction registerTransaction(String name, BusinessTransactionType btType) {
        String key = btType + "|" + name;
        AgentBusinessTransaction transaction = transactions.get(key);
        if (transaction == null) {
            AgentBusinessTransaction made = new AgentBusinessTransaction(lastTransactionId.incrementAndGet(), name, btType,
                    new BusinessTransactionMetrics(metricAggregatorRegistry, BusinessTransactionMetrics.BUSINESS_TRANSACTIONS_PREFIX + name));
            transaction = transactions.putIfAbsent(key, made);
            if (transaction == null) {
                transaction = made;
                logger.info("Business transaction " + made);
            }
        }
        return transaction;
    }

    /**
     * Ends this thread's transaction: a thrown exception makes it an error; its call, response time
     * and errors go to its metrics, its snapshot to the upload queue. A request context set up for
     * it alone (setUpCorrelationSelfCleanup) goes too.
     */
    public void endTransaction(Throwable thrownException) {
        IBTContext btContext = getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null) {
            return;
        }
        if (thrownException != null) {
            ctc.addError(ErrorObjectFactory.getErrorObject(thrownException));
        }
        detach(btContext);
        ICurrentRequestContext crc = btContext.getCurrentRequestContext();
        if (crc != null && crc.isSelfCleanup()) {
            removeRequestContext();
        }
        synchronized (ctc) {
            if (ctc.isTransactionEnded()) {
                release(ctc);
                return;
            }
            ctc.setTransactionEnded(true);
        }
        if (ctc instanceof CurrentTransactionContext) {
            report((CurrentTransactionContext) ctc);
        }
        release(ctc);
        logger.debugParams("Ended {}", ctc);
    }

    private void report(CurrentTransactionContext ctc) {
        long timeTaken = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ctc.getStartTimeInNS());
        List<IErrorObject> errors = ctc.getErrors();
        BusinessTransactionMetrics metrics = ctc.getTransaction().getPerformanceDataHolder();
        metrics.reportCall();
        metrics.reportResponseTime(timeTaken, !errors.isEmpty());
        Snapshot snapshot = ctc.getSnapshot();
        if (snapshot != null && !snapshot.isAborted()) {
            for (IErrorObject error : errors) {
                snapshot.addError(error.toString());
            }
            snapshot.end(timeTaken);
            rsdReporter.report(snapshot);
        }
    }

    /**
     * Gives back, once, what an ended (or force-aborted) transaction holds: its place among the
     * snapshots in progress and its keys in the MDC.
     */
    private void release(ICurrentTransactionContext ctc) {
        if (!(ctc instanceof CurrentTransactionContext) || !((CurrentTransactionContext) ctc).release()) {
            return;
        }
        CurrentTransactionContext context = (CurrentTransactionContext) ctc;
        if (context.getSnapshot() != null) {
            snapshotCountTracker.snapshotEnded();
        }
        if (context.getLogGuidInjectionManager() != null) {
            context.getLogGuidInjectionManager().onEnd();
        }
    }

    /**
     * Takes the transaction off this thread; when it was already ended (force aborted), what it
     * holds is given back.
     */
    public void removeTransaction() {
        IBTContext btContext = getBTContext();
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        detach(btContext);
        if (ctc != null && ctc.isTransactionEnded()) {
            release(ctc);
        }
    }

    private void detach(IBTContext btContext) {
        btContext.removeTransaction();
        btContext.setInProcessCorrelationInfo(null);
        btContext.setTraceContext(null);
    }

    // +++ threads

    /**
     * What another thread needs to continue this thread's transaction; null when none is current.
     */
    public ITransactionContinuationInfo getTransactionContinuationInfo() {
        final ICurrentTransactionContext ctc = getCurrentTransaction();
        if (ctc == null) {
            return null;
        }
        return new ITransactionContinuationInfo() {
            public ICurrentTransactionContext getTransactionContext() {
                return ctc;
            }
        };
    }

    /**
     * Makes the transaction current on this thread, where it can be ended. False when this thread
     * already has one or the transaction has ended.
     */
    public boolean continueTransaction(ITransactionContinuationInfo info) {
        IBTContext btContext = getBTContext();
        ICurrentTransactionContext ctc = info == null ? null : info.getTransactionContext();
        if (ctc == null || ctc.isTransactionEnded() || btContext.getCurrentTransaction() != null) {
            return false;
        }
        btContext.setCTC(ctc);
        btContext.setInProcessCorrelationInfo(info);
        return true;
    }

    /**
     * Keeps info for the thread that later meets the same object (by identity); kept no longer
     * than the object lives.
     */
    public void trackObjectAcrossThreadsCorrelationInfo(Object object, Object info) {
        if (object != null && info != null) {
            objectsAcrossThreads.put(object, info);
        }
    }

    public Object removeObjectAcrossThreadsCorrelationInfo(Object object) {
        return object == null ? null : objectsAcrossThreads.remove(object);
    }

    /**
     * Keeps the correlation info of an asynchronous exit call under its payload, for the thread
     * where the call completes.
     */
    public void trackAsyncExitCorrelationInfo(Object payload, Object correlationInfo) {
        if (payload != null && correlationInfo != null) {
            asyncExitCorrelationInfos.put(payload, correlationInfo);
        }
    }

    /**
     * The correlation info kept under the payload, of the type the caller expects; null when none.
     */
    @SuppressWarnings("unchecked")
    public <T> T lookupAsyncExitCorrelationInfo(Object payload) {
        return payload == null ? null : (T) asyncExitCorrelationInfos.get(payload);
    }

    public void removeAsyncExitCorrelationInfo(Object payload) {
        if (payload != null) {
            asyncExitCorrelationInfos.remove(payload);
        }
    }

    /**
     * Ties an object handed to another thread (an in-process activity) to a transaction, for the
     * thread that meets the object to continue it.
     */
    public void trackActivity(Object object, ITransactionContinuationInfo info) {
        if (object != null && info != null) {
            activities.put(object, info);
        }
    }

    public ITransactionContinuationInfo lookupActivity(Object object) {
        return object == null ? null : activities.get(object);
    }

    public void removeActivity(Object object) {
        if (object != null) {
            activities.remove(object);
        }
    }

    // +++ exit calls

    /**
     * Reports an exit call to its backend's metrics: the call, and its time and error when
     * reportTimeAndError. Nothing for a call whose backend is not resolved.
     */
    public void reportExitCall(CurrentExitCall exitCall, boolean reportCall, boolean reportTimeAndError, boolean error) {
        ExitCallInfo backend = exitCall.getExitCallInfo();
        if (backend == null) {
            return;
        }
        String prefix = BusinessTransactionMetrics.BACKENDS_PREFIX + backend.getExitPointType() + "|" + backend.getDisplayName();
        BusinessTransactionMetrics metrics = backendMetrics.get(prefix);
        if (metrics == null) {
            BusinessTransactionMetrics made = new BusinessTransactionMetrics(metricAggregatorRegistry, prefix);
            metrics = backendMetrics.putIfAbsent(prefix, made);
            if (metrics == null) {
                metrics = made;
            }
        }
        if (reportCall) {
            metrics.reportCall();
        }
        if (reportTimeAndError) {
            metrics.reportResponseTime(exitCall.getElapsedTime(), error);
        }
    }
}
