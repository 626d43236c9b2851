/*
 * Holds one thread's business transaction state: the current transaction and request contexts,
 * correlation and tracing data, a stack of service endpoints, a suppression depth counter,
 * entry-marker flags, and two records of deferred naming data for transient and live-mode
 * transactions. Most members are plain accessors over fields. reset clears the transaction-scoped
 * part between transactions and leaves flags such as the entry markers and the thread pool data
 * alone. Payload objects come from a per-context pool that lends one instance per class through
 * getCachedPayloadInstance and takes it back through releasePayload. No member synchronizes, so
 * the class depends on each context being confined to one thread.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The business transaction state of one thread (ThreadLocalManager keeps one per thread, so it is
 * used by that thread alone).
 */
public class BTContext implements IBTContext {

    private final PayloadPool payloadPool = new PayloadPool();
    private final RequestLogContext loggerContext = new RequestLogContext();
    /**
     * Stack of ServiceEndPointADD entries; push, pop and peek work on its top, reset empties it,
     * and getServiceEndPoints returns this same object, not a copy.
     */
    private final ArrayStack serviceEndPoints = new ArrayStack();

    private IAnalyticsAutoDataCollector analyticsAutoDataCollector;
    private IAnalyticsCollector analyticsCollector;
    private boolean downstreamTransactionDetectionDisabled;
    /**
     * A depth counter rather than a flag, so nested suppress and unsuppress pairs stack, and
     * capture stays suppressed until every increment has a matching decrement.
     */
    private int suppressionNesting;
    private ICurrentTransactionContext ctc;
    private ICurrentRequestContext crc;
    private IEndUserDataContext eumContext;
    private String correlationHeader;
    private ITransactionContinuationInfo inProcessCorrelationInfo;
    private TraceContext traceContext;
    private boolean inJMSEntryMarker;
    private boolean inJBossWSEntryMarker;
    private boolean inHttpErrorContext;
    private boolean inSpringIntegrationReceiveEnclosingEntryMarker;
    private boolean subordinateCallCreatesTransaction;
    private boolean doNotPropagate;
    private CrossAppBreadCrumb crossAppBreadCrumb;
    private IThreadPoolResource threadPoolResourceRunningOnThread;
    private long timeWaitingForThreadPool;

    /**
     * Two independent naming records, one for transient and one for live-mode transactions; they
     * are final and reused across transactions, with end() clearing them in place.
     */
    private final DeferredNaming transientNaming = new DeferredNaming();
    private final DeferredNaming liveModeNaming = new DeferredNaming();
    private String transientBTName;
    private String liveModeBTName;
    private boolean requiresCustomRootNodeInCallGraph;
    private String classNameAnchorForCustomRootNodeInCallGraph;
    private String methodNameAnchorForCustomRootNodeInCallGraph;

    /**
     * What a transient or live-mode transaction keeps until another entry point names it.
     */
    private static class DeferredNaming {
        boolean inside;
        boolean servletRequestCallMustName;
        ServletRequest servletRequest;
        /**
         * Both lists accumulate across defer calls until end clears them.
         */
        final List<String> initialNames = new ArrayList<String>();
        final List<IMatchPointRule> servletMatchRules = new ArrayList<IMatchPointRule>();

        /**
         * Marks the record active and accumulates: a non-null rule or name is appended to what
         * earlier calls added, while the request is overwritten every time, even with null.
         * Example: defer(r1, "a", req1) followed by defer(null, "b", req2) leaves rules [r1],
         * names [a, b] and request req2.
         */
        void defer(ServletMatchRule rule, String name, ServletRequest request) {
            inside = true;
            if (rule != null) {
                servletMatchRules.add(rule);
            }
            if (name != null) {
                initialNames.add(name);
            }
            servletRequest = request;
        }

        /**
         * Returns the record to its empty state; the lists are cleared in place, so any caller
         * still holding a list obtained from a getter now sees it empty.
         */
        void end() {
            inside = false;
            servletRequestCallMustName = false;
            servletRequest = null;
            initialNames.clear();
            servletMatchRules.clear();
        }
    }

    /**
     * One payload kept per class.
     */
    private static class PayloadPool implements IObjectPool {
        private final Map<Class, Object> instances = new HashMap<Class, Object>();

        public Object getInstance(Class type) {
            // Removing the entry lends the instance out exclusively, so a second request for the
            // same class before release builds a fresh instance.
            Object instance = instances.remove(type);
            if (instance == null) {
                try {
                    // A class that can't be built through a no-argument constructor, such as an
                    // abstract class or one whose constructor isn't accessible, ends up as an
                    // IllegalArgumentException that wraps the reflective failure.
                    instance = type.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("No payload of " + type.getName(), e);
                }
            }
            return instance;
        }

        public void release(Object instance) {
            if (instance != null) {
                // Keyed by runtime class, so an instance goes back to its own class's slot;
                // releasing a second instance of the same class replaces the first, and null is
                // ignored.
                instances.put(instance.getClass(), instance);
            }
        }
    }

    public IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector() {
        return analyticsAutoDataCollector;
    }

    public IAnalyticsCollector getAnalyticsCollector() {
        return analyticsCollector;
    }

    public void setAnalyticsCollector(IAnalyticsCollector value) {
        analyticsCollector = value;
    }

    /**
     * Drops only this context's reference; a caller that fetched the collector beforehand keeps it
     * and can go on using it.
     */
    public void releaseAnalyticsCollectorToCaller() {
        analyticsCollector = null;
    }

    public void enableDownstreamTransactionDetection() {
        downstreamTransactionDetectionDisabled = false;
    }

    public void disableDownstreamTransactionDetection() {
        downstreamTransactionDetectionDisabled = true;
    }

    public boolean isDownstreamTransactionDetectionDisabled() {
        return downstreamTransactionDetectionDisabled;
    }

    public void incrementSuppressionNesting() {
        suppressionNesting++;
    }

    /**
     * Floors at zero, so an unmatched decrement is absorbed: at 0 a decrement leaves 0, and the
     * next increment suppresses capture again. Example: increment, increment, decrement leaves 1,
     * so isCaptureSuppressed still returns true.
     */
    public void decrementSuppressionNesting() {
        if (suppressionNesting > 0) {
            suppressionNesting--;
        }
    }

    public boolean isCaptureSuppressed() {
        return suppressionNesting > 0;
    }

    public void setCTC(ICurrentTransactionContext ctc) {
        this.ctc = ctc;
    }

    public ICurrentTransactionContext getCurrentTransaction() {
        return ctc;
    }

    /**
     * Clears only the transaction context; the request context and the rest of the state remain
     * until reset.
     */
    public void removeTransaction() {
        ctc = null;
    }

    public void setCRC(ICurrentRequestContext crc) {
        this.crc = crc;
    }

    public ICurrentRequestContext getCurrentRequestContext() {
        return crc;
    }

    public void removeRequestContext() {
        crc = null;
    }

    public IEndUserDataContext getEUMContext() {
        return eumContext;
    }

    public void setEUMContext(IEndUserDataContext context) {
        eumContext = context;
    }

    /**
     * The full reset, which also discards the correlation header and the cross-app breadcrumb.
     */
    public void reset() {
        reset(true, true);
    }

    /**
     * Clears the transaction-scoped state and ends both deferred namings. The two flags decide
     * whether the correlation header and the breadcrumb survive; for example, reset(false, true)
     * keeps the header for the next transaction but drops the breadcrumb. The entry-marker flags,
     * subordinateCallCreatesTransaction, the thread pool fields, the custom root node fields,
     * analyticsAutoDataCollector and the logger context are left as they are.
     */
    public void reset(boolean isCorrelationHeaderReset, boolean isCrossAppBreadCrumbReset) {
        ctc = null;
        crc = null;
        eumContext = null;
        traceContext = null;
        inProcessCorrelationInfo = null;
        analyticsCollector = null;
        suppressionNesting = 0;
        downstreamTransactionDetectionDisabled = false;
        doNotPropagate = false;
        serviceEndPoints.clear();
        endTransientBT();
        endLiveModeBT();
        if (isCorrelationHeaderReset) {
            correlationHeader = null;
        }
        if (isCrossAppBreadCrumbReset) {
            crossAppBreadCrumb = null;
        }
    }

    /**
     * Once released, the payload may be handed to the next getCachedPayloadInstance of its class,
     * so keeping a reference to it afterwards would share its state with that caller.
     */
    public void releasePayload(IMatchPointPayload payload) {
        payloadPool.release(payload);
    }

    /**
     * The pooled or newly built object is cast to IMatchPointPayload, so a class that isn't one
     * fails with a ClassCastException.
     */
    public IMatchPointPayload getCachedPayloadInstance(Class payloadClass) {
        return (IMatchPointPayload) payloadPool.getInstance(payloadClass);
    }

    public String getCorrelationHeader() {
        return correlationHeader;
    }

    public void setCorrelationHeader(String correlationHeader) {
        this.correlationHeader = correlationHeader;
    }

    public ITransactionContinuationInfo getInProcessCorrelationInfo() {
        return inProcessCorrelationInfo;
    }

    public void setInProcessCorrelationInfo(ITransactionContinuationInfo info) {
        inProcessCorrelationInfo = info;
    }

    public TraceContext getTraceContext() {
        return traceContext;
    }

    public void setTraceContext(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    public boolean isInJMSEntryMarker() {
        return inJMSEntryMarker;
    }

    public void setJMSEntryMarker(boolean isInJMSEntryMarker) {
        inJMSEntryMarker = isInJMSEntryMarker;
    }

    public boolean isInJBossWSEntryMarker() {
        return inJBossWSEntryMarker;
    }

    public void setJBossWSEntryMarker(boolean isInJBossWSEntryMarker) {
        inJBossWSEntryMarker = isInJBossWSEntryMarker;
    }

    public boolean isInHttpErrorContext() {
        return inHttpErrorContext;
    }

    public void setInHttpErrorContext(boolean isInHttpErrorContext) {
        inHttpErrorContext = isInHttpErrorContext;
    }

    public boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker() {
        return inSpringIntegrationReceiveEnclosingEntryMarker;
    }

    public void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean isInSiMessageChannelRecvEnt) {
        inSpringIntegrationReceiveEnclosingEntryMarker = isInSiMessageChannelRecvEnt;
    }

    public RequestLogContext getLoggerContext() {
        return loggerContext;
    }

    public boolean isSubordinateCallCreatesTransaction() {
        return subordinateCallCreatesTransaction;
    }

    public void setSubordinateCallCreatesTransaction(boolean subordinateCallCreatesTransaction) {
        this.subordinateCallCreatesTransaction = subordinateCallCreatesTransaction;
    }

    /**
     * Copies the header value held at this moment into the request context and does nothing when
     * no request context is set; a header set later reaches the request context only if this is
     * called again.
     */
    public void linkCorrelationHeaderToCRC() {
        if (crc != null) {
            crc.setRawCorrelationHeader(correlationHeader);
        }
    }

    /**
     * Pop and peek cast the top element to ServiceEndPointADD.
     */
    public ServiceEndPointADD popServiceEndPoint() {
        return (ServiceEndPointADD) serviceEndPoints.pop();
    }

    public void pushServiceEndPoint(ServiceEndPointADD serviceEndPoint) {
        serviceEndPoints.push(serviceEndPoint);
    }

    public ServiceEndPointADD peekServiceEndPoint() {
        return (ServiceEndPointADD) serviceEndPoints.peek();
    }

    public int getServiceEndPointStackSize() {
        return serviceEndPoints.size();
    }

    /**
     * The live stack, not a copy, so changes made through it affect this context.
     */
    public ArrayStack getServiceEndPoints() {
        return serviceEndPoints;
    }

    public boolean isInsideTransientBT() {
        return transientNaming.inside;
    }

    /**
     * Sets only the flag; the deferred request, names and rules are unchanged, so this alone
     * doesn't make isSetupForTransientBTIdentification true.
     */
    public void setInsideTransientBT(boolean insideTransientBT) {
        transientNaming.inside = insideTransientBT;
    }

    public String getTransientBTName() {
        return transientBTName;
    }

    public void setTransientBTName(String transientBTName) {
        this.transientBTName = transientBTName;
    }

    public boolean isRequiresCustomRootNodeInCallGraph() {
        return requiresCustomRootNodeInCallGraph;
    }

    public void setRequiresCustomRootNodeInCallGraph(boolean requiresCustomRootNodeInCallGraph) {
        this.requiresCustomRootNodeInCallGraph = requiresCustomRootNodeInCallGraph;
    }

    public String getClassNameAnchorForCustomRootNodeInCallGraph() {
        return classNameAnchorForCustomRootNodeInCallGraph;
    }

    public void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForCustomRootNodeInCallGraph) {
        this.classNameAnchorForCustomRootNodeInCallGraph = classNameAnchorForCustomRootNodeInCallGraph;
    }

    public String getMethodNameAnchorForCustomRootNodeInCallGraph() {
        return methodNameAnchorForCustomRootNodeInCallGraph;
    }

    public void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodNameAnchorForCustomRootNodeInCallGraph) {
        this.methodNameAnchorForCustomRootNodeInCallGraph = methodNameAnchorForCustomRootNodeInCallGraph;
    }

    /**
     * Clears the whole transient record and its name; reset calls this, and endLiveModeBT does the
     * same for the live-mode record.
     */
    public void endTransientBT() {
        transientNaming.end();
        transientBTName = null;
    }

    /**
     * Delegates to DeferredNaming.defer, so a null rule or name adds nothing while the stored
     * request is always replaced.
     */
    public void deferTransactionIdentificationForTransientBT(ServletMatchRule servletMatchRule, String transientBTName,
                                                             boolean malformedRequest, ServletRequest servletRequest) {
        transientNaming.defer(servletMatchRule, transientBTName, servletRequest);
    }

    public boolean isInsideLiveModeBT() {
        return liveModeNaming.inside;
    }

    public void setInsideLiveModeBT(boolean insideLiveModeBT) {
        liveModeNaming.inside = insideLiveModeBT;
    }

    public String getLiveModeBTName() {
        return liveModeBTName;
    }

    public void setLiveModeBTName(String liveModeBTName) {
        this.liveModeBTName = liveModeBTName;
    }

    public ServletRequest getServletRequestForDeferredLiveModeBTIdentification() {
        return liveModeNaming.servletRequest;
    }

    /**
     * Replacing the request directly bypasses defer, so the inside flag and the lists stay
     * unchanged.
     */
    public void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForLiveModeBT) {
        liveModeNaming.servletRequest = servletRequestForLiveModeBT;
    }

    /**
     * True only when the record is active and holds a request; after a defer with a null request
     * it is false even though inside is true.
     */
    public boolean isSetupForLiveModeBTIdentification() {
        return liveModeNaming.inside && liveModeNaming.servletRequest != null;
    }

    public void addInitialNameForDeferredLiveModeBTIdentification(String initialNamesForDeferredLiveModeBTIdentification) {
        liveModeNaming.initialNames.add(initialNamesForDeferredLiveModeBTIdentification);
    }

    /**
     * Returns the live list, which endLiveModeBT clears in place.
     */
    public List<String> getInitialNamesForDeferredLiveModeBTIdentification() {
        return liveModeNaming.initialNames;
    }

    public void clearInitialNamesForDeferredLiveModeBTIdentification() {
        liveModeNaming.initialNames.clear();
    }

    public List<IMatchPointRule> getServletMatchRulesForLiveModeBT() {
        return liveModeNaming.servletMatchRules;
    }

    public void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForLiveModeBT) {
        liveModeNaming.servletMatchRules.add(servletMatchRuleForLiveModeBT);
    }

    public void clearServletMatchRulesForLiveModeBT() {
        liveModeNaming.servletMatchRules.clear();
    }

    public boolean isServletRequestCallMustNameLiveModeBT() {
        return liveModeNaming.servletRequestCallMustName;
    }

    public void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT) {
        liveModeNaming.servletRequestCallMustName = servletRequestCallMustNameLiveModeBT;
    }

    public void endLiveModeBT() {
        liveModeNaming.end();
        liveModeBTName = null;
    }

    /**
     * Besides deferring, stores the given name as liveModeBTName; a null name overwrites an
     * earlier one.
     */
    public void deferTransactionIdentificationForLiveModeBT(ServletMatchRule servletMatchRule, String liveModeBTName,
                                                            boolean malformedRequest, ServletRequest servletRequest) {
        liveModeNaming.defer(servletMatchRule, liveModeBTName, servletRequest);
        this.liveModeBTName = liveModeBTName;
    }

    public void addServletMatchRuleForTransientBT(IMatchPointRule servletMatchRuleForTransientBT) {
        transientNaming.servletMatchRules.add(servletMatchRuleForTransientBT);
    }

    public void clearServletMatchRulesForTransientBT() {
        transientNaming.servletMatchRules.clear();
    }

    public List<IMatchPointRule> getServletMatchRulesForTransientBT() {
        return transientNaming.servletMatchRules;
    }

    public void addInitialNameForDeferredTransientBTIdentification(String initialNamesForDeferredTransientBTIdentification) {
        transientNaming.initialNames.add(initialNamesForDeferredTransientBTIdentification);
    }

    public List<String> getInitialNamesForDeferredTransientBTIdentification() {
        return transientNaming.initialNames;
    }

    public void clearInitialNamesForDeferredTransientBTIdentification() {
        transientNaming.initialNames.clear();
    }

    public void setServletRequestCallMustNameTransientBT(boolean requiredNamingForTransientBT) {
        transientNaming.servletRequestCallMustName = requiredNamingForTransientBT;
    }

    public boolean isServletRequestCallMustNameTransientBT() {
        return transientNaming.servletRequestCallMustName;
    }

    /**
     * The same test as the live-mode variant, applied to the transient record.
     */
    public boolean isSetupForTransientBTIdentification() {
        return transientNaming.inside && transientNaming.servletRequest != null;
    }

    public ServletRequest getServletRequestForDeferredTransientBTIdentification() {
        return transientNaming.servletRequest;
    }

    public void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequest) {
        transientNaming.servletRequest = servletRequest;
    }

    public boolean isDoNotPropagate() {
        return doNotPropagate;
    }

    public void setDoNotPropagate(boolean doNotPropagate) {
        this.doNotPropagate = doNotPropagate;
    }

    public CrossAppBreadCrumb getCrossAppBreadCrumb() {
        return crossAppBreadCrumb;
    }

    public void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb) {
        this.crossAppBreadCrumb = crossAppBreadCrumb;
    }

    public void setThreadPoolResourceRunningOnThread(IThreadPoolResource threadPoolResourceRunningOnThread) {
        this.threadPoolResourceRunningOnThread = threadPoolResourceRunningOnThread;
    }

    public void setTimeWaitingForThreadPool(long idleTime) {
        timeWaitingForThreadPool = idleTime;
    }

    public long getTimeWaitingForThreadPool() {
        return timeWaitingForThreadPool;
    }

    public IThreadPoolResource getThreadPoolResourceRunningOnThread() {
        return threadPoolResourceRunningOnThread;
    }

    /**
     * Exposes the same pool that getCachedPayloadInstance and releasePayload use.
     */
    public IObjectPool getPayloadPool() {
        return payloadPool;
    }

    /**
     * The current transaction's id; -1 when none is current.
     */
    public long fetchBusinessTransactionId() {
        if (ctc == null || ctc.getTransaction() == null) {
            return -1L;
        }
        return ctc.getTransaction().getId();
    }
}
