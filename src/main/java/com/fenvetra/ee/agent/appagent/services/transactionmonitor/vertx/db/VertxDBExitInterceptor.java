/*
 * Records a Vert.x SQL client query as an asynchronous JDBC exit call when a pooled connection
 * schedules a command. As schedule begins, the interceptor first gets the async exit registration
 * id or queues the registration info, and only then lets the base class handle the begin.
 * createCurrentExitCall reads backend details from the connection and ties the command's result
 * handler to the new exit call, so the call can be followed onto the thread that completes the
 * query. Snapshot details come from the command's SQL, and each snapshot gets the async exit
 * property. Nothing is propagated into the query itself, and transaction correlation is off at
 * both ends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitPointUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxDBExitInterceptor extends AFastTransactionExitPointInterceptor {

    /**
     * NAME and DESC are both built from this text and give the interceptor's reported name and
     * description.
     */
    private static final String INTERCEPTOR = "VertxDBExitInterceptor";
    private static final String DESC = "exit.vertx.db." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    /**
     * The ordinal of this interceptor's entry in the fast interceptor registry, returned unchanged
     * by getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db."+INTERCEPTOR);

    private final AsyncExitADDRegistrar asyncExitADDRegistrar;
    /**
     * Registration info for Vert.x DB async exits, fetched once from the registry at construction
     * and reused on every schedule call.
     */
    private final ADDRegistrationInfo vertxADDRegInfo;
    private final VertxDBReflector vertxDBReflector;
    /**
     * One shared resolver instance, handed out by getBackendResolver for every call.
     */
    private final VertxBackendResolver backendResolver;
    /**
     * Read in snapshots to choose between the raw SQL and the normalized query.
     */
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public VertxDBExitInterceptor(AsyncExitADDRegistrar asyncExitADDRegistrar, AsyncExitADDRegInfoRegistry asyncExitADDRegInfoRegistry, VertxDBReflector vertxDBReflector,JDBCConfiguration jdbcConfiguration) {
        this.asyncExitADDRegistrar = asyncExitADDRegistrar;
        this.vertxADDRegInfo = asyncExitADDRegInfoRegistry.getVertxDBAddRegInfo();
        this.vertxDBReflector = vertxDBReflector;
        this.backendResolver = VertxBackendResolver.getInstance();
        this.jdbcConfiguration = jdbcConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // The registrar returns the id if the info is already registered and otherwise queues the
        // info for registration; the result goes straight to the next step.
        Long addId = this.asyncExitADDRegistrar.getRegisteredIdOrQueueForRegistration(this.vertxADDRegInfo);
        // Runs ahead of super, so whatever this step does to the async exit info on txMonitor,
        // based on the id, is done before the base class creates and tracks the exit call.
        AsyncExitPointUtil.removeAsyncExitInfoIfNullAddId(addId, this.txMonitor);
        // The base class carries out the rest of the begin handling, and its result is returned
        // unchanged.
        return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
    }

    @Override
    protected IFastBackendResolver getBackendResolver( Object invokedObject,
                                                       String className,
                                                       String methodName,
                                                       Object[] paramValues,
                                                       Throwable thrownException,
                                                       Object returnValue,
                                                       IRequestDataStore context,
                                                       CurrentExitCall exitCall ) {
        // Every argument is ignored, so the same resolver serves each call whatever was thrown or
        // returned.
        return backendResolver;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodBegin(int transformationId) {
        // Off here and at method end: this exit is linked to its completion by tracking the result
        // handler object in createCurrentExitCall, not by transaction correlation.
        return false;
    }

    @Override
    protected boolean isTransactionCorrelationOnMethodEnd(int transformationId) {
        return false;
    }

    @Override
    protected boolean isAsync() {
        // Marks the exit as asynchronous, which fits the payload tracking in createCurrentExitCall
        // and the async property added to each snapshot.
        return true;
    }

    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        // This interceptor does not report response time or errors itself, although
        // isMetricsReporter returns true.
        return false;
    }

    @Override
    protected boolean isHostResolverOnMethodBegin(CurrentExitCall currentExitCall) {
        // Host details are resolved at begin, when createCurrentExitCall has just read host, port
        // and database from the connection.
        return true;
    }

    @Override
    protected CurrentExitCall createCurrentExitCall (IBTContext btContext,
                                                     AFastTransactionExitPointInterceptor aFastTransactionExitPointInterceptor,
                                                     Object invokedObject,
                                                     String className,
                                                     String methodName,
                                                     Object[] paramValues,
                                                     int transformationId) {
        // The reflector reads the invoked object's connection, and the exit call it returns
        // carries vendor, version, host, port and database.
        CurrentExitCall currentExitCall = VertxDBReflector.generateExitCall(invokedObject,btContext,aFastTransactionExitPointInterceptor);
        // The payload is the result handler of the command in argument 1, the same object that the
        // start interceptor and the schedule producer rule take.
        Object payload = VertxDBReflector.getPayloadForQuery(paramValues);
        // Linking the handler to the exit call lets code that runs on another thread when the
        // query completes find this exit call through the handler. With no handler nothing is
        // tracked, and the exit call is returned alone.
        if (payload != null) {
            txMonitor.trackObjectAcrossThreadsCorrelationInfo(payload,currentExitCall );
        }
        return currentExitCall;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * The payload, the query command's result handler, is read from the arguments as the call
     * begins.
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
    protected boolean isMetricsReporter() {
        return true;
    }

    /**
     * Left empty, so nothing is written into the database command; the tracked result handler
     * carries the link instead.
     */
    @Override
    protected void propagateTransactionContext( Object invokedObject,
                                                String className,
                                                String methodName,
                                                Object[] paramValues,
                                                Throwable thrownException,
                                                Object returnValue,
                                                ICurrentTransactionContext context,
                                                int transformationId) {}

    /**
     * Also left empty, so no trace context is added to the command.
     */
    @Override
    protected void propagateTraceContext( Object invokedObject,
                                          Object[] paramValues,
                                          Throwable thrownException,
                                          Object returnValue,
                                          TraceContext traceContext) {}
    /**
     * The detail string and the query properties come from the SQL of the command in argument 1,
     * following the JDBC bind-variable setting.
     */
    @Override
    protected void addBackendCallDetailsForSnapshot( CurrentExitCall currentExitCall,
                                                     Object invokedObject,
                                                     String className,
                                                     String methodName,
                                                     Object[] paramValues,
                                                     Throwable thrownException,
                                                     Object returnValue,
                                                     SnapshotExitCall exitCallDetail) {
        VertxDBReflector.populateExitCallDetails(exitCallDetail,paramValues,jdbcConfiguration);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        // Classes this exit as JDBC, the same type the start interceptor reports.
        return TransactionExitPointType.JDBC;
    }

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
                                                boolean isDBCall,
                                                int timeTaken,
                                                IErrorObject errorObject,
                                                ADLevel logLevel) {
        // The usual snapshot is built first, with every argument passed through unchanged.
        SnapshotExitCall snapshotExitCall = super.populateSnapshot(invokedObject, className, methodName, paramValues,
                thrownException, returnValue, context, requestContext, exitCallTracker, currentExitCall, isDBCall, timeTaken, errorObject, logLevel );
        // The async exit property is then added from the transaction monitor and the current
        // context, and the result of that call is returned.
        return AsyncExitPointUtil.addAsyncExitPropertyToSnapshot(snapshotExitCall, txMonitor, context);
    }
}
