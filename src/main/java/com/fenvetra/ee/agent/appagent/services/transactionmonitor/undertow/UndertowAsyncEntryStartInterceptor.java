/*
 * Starts, continues and detaches the single business transaction of an Undertow exchange across
 * nested handlers and threads. If the exchange is already mapped, begin continues its transaction.
 * If it is not mapped and the thread has no current transaction, begin sets up the incoming trace
 * and correlation context, lets the base class start a transaction, and maps the exchange to it in
 * the monitor's cross-thread map. End records a thrown exception and takes the transaction, and
 * any request context it owns, off the thread; ending is left to the completion interceptor.
 * Naming properties are parsed from the controller's last answer when it changes, and cached.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.ErrorObjectFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.URINamingScheme;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On HttpHandler.handleRequest(HttpServerExchange). The first handler to see an exchange starts its
 * business transaction, named by URINamingScheme from the request URI with the naming properties
 * of the controller's configuration ("uriNaming": {"uri-length": ..., "segment-length": ...}); an
 * incoming correlation header continues the caller's transaction, and with trace propagation on
 * so do traceparent and tracestate. Nested handlers, on this thread or a worker thread, continue
 * the same transaction; one that meets the exchange under a new URI checks it against the error
 * pages. A handler's end takes the transaction off its thread without ending it: the response
 * ends it (UndertowAsyncEntryCompletionInterceptor).
 */
@Singleton
public class UndertowAsyncEntryStartInterceptor extends APOJOEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.UndertowAsyncEntryStartInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.UndertowAsyncEntryStartInterceptor";
    private static final String DESCRIPTION = "entry.http.undertow.HttpHandler";

    /**
     * Top-level key of the naming object in the controller's answer.
     */
    static final String URI_NAMING_CONFIG = "uriNaming";

    private final TransactionMonitor txMonitor;
    private final TraceContextConfiguration traceContextConfiguration;
    private final UndertowReflectorUtils reflector;
    private final URINamingScheme namingScheme;

    /**
     * namingSource is the JSON node the cached map was built from; it is compared by identity to
     * detect a new answer. Both fields are volatile and start as null and an empty map, so names
     * made before any answer use no properties.
     */
    private volatile JsonNode namingSource;
    private volatile Map<String, String> namingProperties = Collections.emptyMap();

    /**
     * Names are computed through the scheme on each call, so a changed controller answer applies
     * to the next transaction without rebuilding the acceptor.
     */
    private final ITransactionAcceptor transactionAcceptor = new ITransactionAcceptor() {
        public String getTransactionName(IMatchPointPayload payload) {
            return namingScheme.getName(payload, getNamingProperties());
        }

        public BusinessTransactionType getTransactionType() {
            return BusinessTransactionType.SERVLET;
        }
    };

    @Inject
    public UndertowAsyncEntryStartInterceptor(ATEPConstructorArgs args, UndertowReflectorUtils reflector) {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
        this.traceContextConfiguration = args.getTraceContextConfiguration();
        this.reflector = reflector;
        this.namingScheme = new URINamingScheme(txMonitor);
    }

    /**
     * The state owns the transaction when this call put it on its thread, and the request context
     * when its correlation header set one up.
     */
    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // The exchange is the first argument; without one there is nothing to start or continue.
        Object exchange = (paramValues == null || paramValues.length == 0) ? null : paramValues[0];
        if (exchange == null) {
            return null;
        }
        UndertowExchangeTransaction tracked = UndertowExchangeTransaction.lookup(txMonitor, exchange);
        // A mapped exchange means that an outer handler, or a handler on another thread, already
        // started its transaction; this call joins that transaction instead of starting a new one.
        if (tracked != null) {
            return continueTransaction(tracked, exchange);
        }
        // Another transaction is already current on this thread, so this exchange is left alone
        // rather than starting a second one inside it.
        if (txMonitor.getCurrentTransaction() != null) {
            return null;
        }
        // Incoming context is set up before the base begin, so that the new transaction picks up
        // the caller's correlation and trace context.
        boolean ownsCrc = setUpIncomingContext(exchange);
        Object state = super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
        // Only a call that actually started a transaction maps the exchange. It stores the
        // continuation info and the URI that later handlers compare against.
        if (InterceptorStateUtils.ownsTransaction(state)) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(exchange, new UndertowExchangeTransaction(
                    txMonitor.getTransactionContinuationInfo(), UndertowReflectorUtils.getURI(logger, exchange)));
        } else {
            // not a transaction: drops the trace context set up for it
            txMonitor.removeTransaction();
        }
        // Adds request context ownership to the base state, so end removes a context that this
        // call set up even when no transaction started.
        return InterceptorStateUtils.mergeStatus(state, ownsCrc);
    }

    private Object continueTransaction(UndertowExchangeTransaction tracked, Object exchange) {
        boolean continued = txMonitor.continueTransaction(tracked.continuationInfo);
        // The URI check depends on the transaction being current on this thread, not on what
        // continueTransaction returned.
        if (txMonitor.getCurrentTransaction() == tracked.getTransactionContext()) {
            String uri = UndertowReflectorUtils.getURI(logger, exchange);
            // A changed URI, for example /orders replaced by /error, is stored and checked against
            // the error pages once; the same URI seen again does nothing.
            if (!uri.equals(tracked.uri)) {
                tracked.uri = uri;
                namingScheme.checkIfUriMatchErrorPage(uri);
            }
        }
        // Only a successful continue claims the transaction, so only then does end take it off
        // this thread.
        return continued ? getContextOwnershipState(InterceptorStateUtils.OWNS_TRANSACTION) : null;
    }

    /**
     * True when the correlation header set up a request context, which this call then owns.
     */
    private boolean setUpIncomingContext(Object exchange) {
        IBTContext btContext = txMonitor.getBTContext();
        // Trace headers are read only when propagation is on and the thread has no trace context
        // yet, so an existing context is kept. An empty traceparent skips setup, and tracestate is
        // not read at all.
        if (traceContextConfiguration.isPropagationEnabled() && btContext.getTraceContext() == null) {
            String traceparent = reflector.getTraceparentHeader(logger, exchange);
            if (StringOperations.isNotEmpty(traceparent)) {
                txMonitor.setUpTraceContext(traceparent, reflector.getTracestateHeader(logger, exchange));
            }
        }
        String correlationHeader = reflector.getCorrelationHeader(logger, exchange);
        // An empty header never reaches setUpCorrelation; otherwise ownership follows that call's
        // result.
        return StringOperations.isNotEmpty(correlationHeader) && txMonitor.setUpCorrelation(correlationHeader);
    }

    /**
     * A thrown exception is an error of the transaction, which goes on until the response.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (InterceptorStateUtils.ownsTransaction(state)) {
            // The error is added before removeTransaction, while the transaction is still current
            // here; removing only detaches it, and it stays open until the response.
            ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
            if (ctc != null && thrownException != null) {
                ctc.addError(ErrorObjectFactory.getErrorObject(thrownException));
            }
            txMonitor.removeTransaction();
        }
        // Checked apart from transaction ownership: a request context that this call set up is
        // removed even when no transaction started.
        if (InterceptorStateUtils.ownsRequestContext(state)) {
            txMonitor.removeRequestContext();
        }
    }

    @Override
    protected AMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        // Reuses the context's cached ServletRequest instance, re-initialized with this exchange's
        // URI, rather than creating a new payload for each request.
        ServletRequest request = (ServletRequest) btContext.getCachedPayloadInstance(ServletRequest.class);
        return request.init(UndertowReflectorUtils.getURI(logger, paramValues[0]));
    }

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return transactionAcceptor;
    }

    /**
     * The naming properties of the controller's last answer; none before it or without them.
     */
    private Map<String, String> getNamingProperties() {
        IConfigurationChannel channel = txMonitor.getConfigChannel();
        JsonNode answer = channel == null ? null : channel.getLastControllerAnswer();
        JsonNode naming = answer == null ? null : answer.get(URI_NAMING_CONFIG);
        // Identity check: the map is rebuilt only when the answer yields a different node. For
        // example, {"uri-length": 2} becomes uri-length mapped to "2" through asText. A missing
        // answer or key keeps or produces an empty map.
        if (naming != namingSource) {
            Map<String, String> properties = new HashMap<String, String>();
            if (naming != null) {
                for (Iterator<Map.Entry<String, JsonNode>> fields = naming.fields(); fields.hasNext(); ) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    properties.put(field.getKey(), field.getValue().asText());
                }
            }
            // The map is written before its source, so a reader that sees the new source at the
            // check above also sees the map built from it.
            namingProperties = properties;
            namingSource = naming;
        }
        return namingProperties;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
