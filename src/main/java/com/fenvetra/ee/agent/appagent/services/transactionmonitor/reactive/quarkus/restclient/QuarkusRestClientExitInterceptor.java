/*
 * Tracks an outgoing call made by the Quarkus reactive REST client as an asynchronous HTTP exit,
 * and injects a correlation header into its request. At call start, onMethodBeginTracked turns off
 * Netty v4 exit tracking on the injected NettyConfiguration, resolves the ID for the Quarkus async
 * exit registration, and then hands off to the HTTP correlation base class. The overridden hooks
 * getHostAndPortInfo and propagateTransactionContext read the host from the call parameters and
 * write the header into them through QuarkusRestClientReflectorUtils. populateSnapshot adds the
 * async exit property to each snapshot the base class builds, and trace context propagation is
 * left empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusRestClientExitInterceptor extends AHTTPCorrelationInterceptor {

    private static final String INTERCEPTOR  = "QuarkusRestClientInterceptor";
    /**
     * NAME resolves to "com.fenvetra.QuarkusRestClientInterceptor" and DESC to
     * "exit.http.QuarkusRestClientInterceptor". Both are built from INTERCEPTOR, not from the
     * class name.
     */
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    /**
     * ID is the ordinal of this interceptor's constant in FastInterceptorClassRegistry.Id, so it
     * changes if the constants in that enum are reordered.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusRestClientExitInterceptor.ordinal();
    /**
     * The logger category is a fixed string, so log configuration must target
     * com.fenvetra.tm.quarkus.QuarkusRestClientInterceptor rather than this class's own name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusRestClientInterceptor");

    private final QuarkusRestClientReflectorUtils quarkusRestClientReflectorUtils;
    private final TxCorrelator txCorrelator;
    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Registration info for the Quarkus async exit. It is fetched once from the registry at
     * construction and reused for every ID lookup in onMethodBeginTracked and
     * propagateTransactionContext.
     */
    private final ADDRegistrationInfo quarkusADDRegInfo;
    private final TransactionMonitor transactionMonitor;

    /**
     * Used only to switch Netty v4 exit tracking off at the start of each tracked call.
     */
    private final NettyConfiguration nettyConfiguration;

    /**
     * The scrubber goes to the base class and the rest is stored. transactionMonitor is taken from
     * args, while populateSnapshot uses the inherited txMonitor field instead.
     */
    @Inject
    public QuarkusRestClientExitInterceptor(ATEPConstructorArgs args,
                                            AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry,
                                            AsyncExitADDRegistrar asyncExitADDRegistrar,
                                            TxCorrelator txCorrelator,
                                            SensitiveDataScrubber sensitiveDataScrubber,
                                            QuarkusRestClientReflectorUtils quarkusRestClientReflectorUtils,
                                            NettyConfiguration nettyConfiguration) {
        super(sensitiveDataScrubber);

        this.transactionMonitor = args.getTransactionMonitor();
        this.txCorrelator = txCorrelator;
        this.quarkusADDRegInfo = asyncExitADDRegInfoRegistry.getQuarkusAddRegInfo();
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.quarkusRestClientReflectorUtils = quarkusRestClientReflectorUtils;
        this.nettyConfiguration = nettyConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        //skip netty v4 exit.
        nettyConfiguration.enableNettyV4Exit(false);

        // The returned ID may be null. removeAsyncExitInfoIfNullAddId receives it together with
        // the transaction monitor, so the null case is dealt with before the base class starts
        // tracking.
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(quarkusADDRegInfo);
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, transactionMonitor);
        // Delegation comes last, so the Netty v4 switch and the ID handling above have already
        // taken effect when the base class's begin logic runs. Its return value is passed back
        // unchanged as the call's state.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    /**
     * The host and the correlation header are read from and written to the request context as the
     * call begins.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * Builds the host only from paramValues[0], so the call must have at least one parameter. A
     * null paramValues yields null after a debug log. A null from createHttpHost is logged and
     * returned as is, so callers must accept null.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject,
                                          String className,
                                          String methodName,
                                          Object[] paramValues) {
        if (paramValues == null) {
            logger.debug("paramValues is null");
            return null;
        }

        HTTPHost httpHost = quarkusRestClientReflectorUtils.createHttpHost(logger, paramValues[0]);
        if (httpHost == null) {
            logger.debug("Error in tracking HttpHost info for Quarkus Reactive Client Exit Call");
        }
        return httpHost;
    }

    /**
     * Reports this exit to the base class as asynchronous, which matches the async exit property
     * added in populateSnapshot.
     */
    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Lets the base class build the snapshot with every argument unchanged. It then passes that
     * snapshot, the inherited txMonitor and the transaction context to
     * addAsyncExitPropertyToSnapshot, and returns that method's result in its place.
     */
    @Override
    protected SnapshotExitCall populateSnapshot(Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue,
                                                ICurrentTransactionContext context,
                                                ICurrentRequestContext requestContext,
                                                IRequestDataStore exitCallTracker,
                                                CurrentExitCall currentExitCall,
                                                boolean isDBCall, int timeTaken,
                                                IErrorObject errorObject,
                                                ADLevel logLevel) {
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel);
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }

    /**
     * Looks up the ADD ID the same way as at call start and builds the caller chain for it. It
     * turns the context and chain into a correlation header and writes the header into the request
     * through the reflector utilities, which receive the whole paramValues array. thrownException
     * and invocation are not used.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object invocation, ICurrentTransactionContext context, int transformationId) {
        Long addId = asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(quarkusADDRegInfo);
        List<ComponentLink> chain = AsyncExitPointUtil.getCallerChainWithAddId(transactionMonitor, addId, context);

        String header = txCorrelator.getCorrelationHeader(context, chain);
        quarkusRestClientReflectorUtils.addCorrelationHeader(logger, paramValues, header);
    }

    /**
     * Left empty: the only thing this interceptor adds to the request is the correlation header
     * from propagateTransactionContext, and it adds no trace context.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException, Object returnValue, TraceContext tc) {
        // do nothing
    }
}
