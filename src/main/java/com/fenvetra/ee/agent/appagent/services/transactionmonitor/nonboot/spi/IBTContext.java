/*
 * Declares the state a business-transaction context holds while work is traced. It covers
 * analytics collectors, the current transaction and request contexts, and the end-user data
 * context. It also holds the correlation header, in-process continuation info and trace context,
 * the entry-marker flags and a stack of service end points. Transient and live-mode business
 * transactions each have their own deferred-naming state. Most members come in pairs (set/get,
 * add/clear, push/pop, increment/decrement), and callers keep the state consistent by using both
 * halves.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsAutoDataCollector;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.resources.spi.IThreadPoolResource;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CrossAppBreadCrumb;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.RequestLogContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndPointADD;
import com.fenvetra.ee.agent.util.AnteMortemCleanable;
import com.fenvetra.ee.agent.util.pool.IObjectPool;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.IMatchPointRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.util.collections.ArrayStack;

import java.util.List;

/**
 * Extends AnteMortemCleanable, so an implementation must also meet that type's cleanup contract on
 * top of the members declared here.
 */
public interface IBTContext extends AnteMortemCleanable {

    IAnalyticsAutoDataCollector getAnalyticsAutoDataCollector();

    IAnalyticsCollector getAnalyticsCollector();

    void setAnalyticsCollector(IAnalyticsCollector value);

    /**
     * Declared apart from setAnalyticsCollector, so a caller that wants the collector handed back
     * uses this method rather than passing null to the setter.
     */
    void releaseAnalyticsCollectorToCaller();

    void enableDownstreamTransactionDetection();

    void disableDownstreamTransactionDetection();

    /**
     * Reads the flag that the enable and disable methods above toggle; a true result means
     * detection is currently off.
     */
    boolean isDownstreamTransactionDetectionDisabled();

    //some BTs should set when they kick in, will ensure that all nested stack frames should not be counted for completion.
    //when nesting goes to 0, then capture is back on.
    void incrementSuppressionNesting();

    /**
     * Each call should match an earlier incrementSuppressionNesting, or the nesting count never
     * returns to zero and capture stays off.
     */
    void decrementSuppressionNesting();

    /**
     * True while the suppression nesting count described above is above zero.
     */
    boolean isCaptureSuppressed();

    void setCTC(ICurrentTransactionContext ctc);

    /**
     * Read side of setCTC; the getter and setter for the transaction context carry different
     * names.
     */
    ICurrentTransactionContext getCurrentTransaction();

    void removeTransaction();

    void setCRC(ICurrentRequestContext crc);

    /**
     * Read side of setCRC, paired with removeRequestContext below.
     */
    ICurrentRequestContext getCurrentRequestContext();

    void removeRequestContext();

    IEndUserDataContext getEUMContext();

    void setEUMContext(IEndUserDataContext context);

    void reset();

    /**
     * Overload of reset() whose two flags decide whether the correlation header and the cross-app
     * bread crumb are reset as well.
     */
    void reset(boolean isCorrelationHeaderReset, boolean isCrossAppBreadCrumbReset);

    /**
     * Counterpart of getCachedPayloadInstance; a payload given back here should no longer be held
     * by the caller.
     */
    void releasePayload(IMatchPointPayload payload);

    IMatchPointPayload getCachedPayloadInstance(Class payloadClass);

    String getCorrelationHeader();

    void setCorrelationHeader(String correlationHeader);

    ITransactionContinuationInfo getInProcessCorrelationInfo();

    void setInProcessCorrelationInfo(ITransactionContinuationInfo info);

    TraceContext getTraceContext();

    void setTraceContext(TraceContext traceContext);

    // +++ JMS processing
    boolean isInJMSEntryMarker();

    void setJMSEntryMarker(boolean isInJMSEntryMarker);

    boolean isInJBossWSEntryMarker();

    void setJBossWSEntryMarker(boolean isInJBossWSEntryMarker);
    // --- JMS processing

    // +++ HTTP Error processing
    boolean isInHttpErrorContext();

    void setInHttpErrorContext(boolean isInHttpErrorContext);
    // --- HTTP Error processing

    // Context to indicate we're in the context of an enclosing MessageChannelReceiveEntryMarker which belongs to spring-integration
    boolean isInSpringIntegrationMessageChannelReceiveEnclosingEntryMarker();

    void setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(boolean isInSiMessageChannelRecvEnt);

    RequestLogContext getLoggerContext();

    boolean isSubordinateCallCreatesTransaction();

    void setSubordinateCallCreatesTransaction(boolean subordinateCallCreatesTransaction);

    /**
     * Links the correlation header stored here to the request context, so a request context set
     * through setCRC needs to exist first.
     */
    void linkCorrelationHeaderToCRC();

    /**
     * The pop, push and peek methods treat the service end points as a last-in-first-out stack,
     * and getServiceEndPoints exposes that same ArrayStack.
     */
    ServiceEndPointADD popServiceEndPoint();

    void pushServiceEndPoint(ServiceEndPointADD serviceEndPoint);

    ServiceEndPointADD peekServiceEndPoint();

    int getServiceEndPointStackSize();

    ArrayStack getServiceEndPoints();

    // +++ Transient BT Support

    boolean isInsideTransientBT();

    void setInsideTransientBT(boolean insideTransientBT);

    String getTransientBTName();

    void setTransientBTName(String transientBTName);

    boolean isRequiresCustomRootNodeInCallGraph();

    void setRequiresCustomRootNodeInCallGraph(boolean requiresCustomRootNodeInCallGraph);

    String getClassNameAnchorForCustomRootNodeInCallGraph();

    void setClassNameAnchorForCustomRootNodeInCallGraph(String classNameAnchorForCustomRootNodeInCallGraph);

    String getMethodNameAnchorForCustomRootNodeInCallGraph();

    void setMethodNameAnchorForCustomRootNodeInCallGraph(String methodNameAnchorForCustomRootNodeInCallGraph);

    /**
     * Closes the transient-BT mode opened through setInsideTransientBT and the naming fields set
     * with it.
     */
    void endTransientBT();

    //when most of the information surrounding the transaction is incomplete and we expect other entry points to complete it.
    //e.g: non-implementer entry names.
    void deferTransactionIdentificationForTransientBT(ServletMatchRule servletMatchRule,
                                                      String transientBTName,
                                                      boolean malformedRequest,
                                                      ServletRequest servletRequest);

    // --- Transient BT Support

    // +++ Live Mode BT Support

    boolean isInsideLiveModeBT();

    void setInsideLiveModeBT(boolean insideLiveModeBT);

    String getLiveModeBTName();

    void setLiveModeBTName(String liveModeBTName);

    ServletRequest getServletRequestForDeferredLiveModeBTIdentification();

    void setServletRequestForDeferredLiveModeBTIdentification(ServletRequest servletRequestForLiveModeBT);

    /**
     * Tells whether the deferred live-mode naming state (request, initial names, match rules) has
     * been prepared.
     */
    boolean isSetupForLiveModeBTIdentification();

    /**
     * Adds one name per call to the list returned by
     * getInitialNamesForDeferredLiveModeBTIdentification, which the clear method below empties.
     */
    void addInitialNameForDeferredLiveModeBTIdentification(String initialNamesForDeferredLiveModeBTIdentification);

    List<String> getInitialNamesForDeferredLiveModeBTIdentification();

    void clearInitialNamesForDeferredLiveModeBTIdentification();

    List<IMatchPointRule> getServletMatchRulesForLiveModeBT();

    void addServletMatchRuleForLiveModeBT(IMatchPointRule servletMatchRuleForLiveModeBT);

    void clearServletMatchRulesForLiveModeBT();

    boolean isServletRequestCallMustNameLiveModeBT();

    void setServletRequestCallMustNameLiveModeBT(boolean servletRequestCallMustNameLiveModeBT);

    void endLiveModeBT();

    /**
     * Live-mode counterpart of deferTransactionIdentificationForTransientBT, taking the same rule,
     * name, malformed flag and request.
     */
    void deferTransactionIdentificationForLiveModeBT(ServletMatchRule servletMatchRule,
                                                     String liveModeBTName,
                                                     boolean malformedRequest,
                                                     ServletRequest servletRequest);

    // --- Live Mode BT Support

    // +++ Transient BT Server Support

    void addServletMatchRuleForTransientBT(IMatchPointRule servletMatchRuleForTransientBT);

    /**
     * Empties the list that addServletMatchRuleForTransientBT fills.
     */
    void clearServletMatchRulesForTransientBT();

    List<IMatchPointRule> getServletMatchRulesForTransientBT();

    void addInitialNameForDeferredTransientBTIdentification(String initialNamesForDeferredTransientBTIdentification);

    List<String> getInitialNamesForDeferredTransientBTIdentification();

    void clearInitialNamesForDeferredTransientBTIdentification();

    void setServletRequestCallMustNameTransientBT(boolean requiredNamingForTransientBT);

    boolean isServletRequestCallMustNameTransientBT();

    /**
     * Transient-BT counterpart of isSetupForLiveModeBTIdentification.
     */
    boolean isSetupForTransientBTIdentification();

    ServletRequest getServletRequestForDeferredTransientBTIdentification();

    void setServletRequestForDeferredTransientBTIdentification(ServletRequest servletRequest);

    // --- Transient BT Server Support

    boolean isDoNotPropagate();

    void setDoNotPropagate(boolean doNotPropagate);

    CrossAppBreadCrumb getCrossAppBreadCrumb();

    void setCrossAppBreadCrumb(CrossAppBreadCrumb crossAppBreadCrumb);

    /**
     * Records the thread pool resource the work runs on; the wait time that goes with it is stored
     * through setTimeWaitingForThreadPool.
     */
    void setThreadPoolResourceRunningOnThread(IThreadPoolResource threadPoolResourceRunningOnThread);

    void setTimeWaitingForThreadPool(long idleTime);

    long getTimeWaitingForThreadPool();

    IThreadPoolResource getThreadPoolResourceRunningOnThread();

    IObjectPool getPayloadPool();

    long fetchBusinessTransactionId();
}
