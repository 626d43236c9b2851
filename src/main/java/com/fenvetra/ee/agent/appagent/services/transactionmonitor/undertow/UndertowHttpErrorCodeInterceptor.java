/*
 * Marks an Undertow exchange's transaction with an error when the response status is an HTTP
 * error; the check runs just before the response conduit is created. Begin finds the exchange's
 * mapped transaction and skips one that has already ended. It then reads the status code
 * reflectively and adds an error object for codes of 400 and above. The end hook does nothing.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On HttpTransferEncoding.createSinkConduit(HttpServerExchange), before the response is written
 * (and so before the completion interceptor ends the transaction): a response status of 400 or
 * more is an error of the exchange's transaction.
 */
@Singleton
public class UndertowHttpErrorCodeInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.UndertowHttpErrorCodeInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.UndertowHttpErrorCodeInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.UndertowHttpErrorCodeInterceptor";
    private static final String DESCRIPTION = "entry.http.undertow.ErrorCode";

    /**
     * Inclusive threshold: 400 and 503 become errors, while 302 and 399 do not.
     */
    static final int FIRST_ERROR_CODE = 400;

    private final TransactionMonitor txMonitor;

    @Inject
    public UndertowHttpErrorCodeInterceptor(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        if (paramValues == null || paramValues.length == 0 || paramValues[0] == null) {
            return null;
        }
        UndertowExchangeTransaction tracked = UndertowExchangeTransaction.lookup(txMonitor, paramValues[0]);
        // No error is added for an exchange with no mapped transaction, or for a transaction that
        // has already ended.
        if (tracked == null || tracked.getTransactionContext().isTransactionEnded()) {
            return null;
        }
        int statusCode = UndertowReflectorUtils.getStatusCode(logger, paramValues[0]);
        if (statusCode >= FIRST_ERROR_CODE) {
            // The error goes directly on the mapped transaction's context, which works even when
            // this thread is not running that transaction.
            tracked.getTransactionContext().addError(new HttpErrorCode(statusCode));
        }
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
    }

    /**
     * Error object for one status code; for example, 404 gives the name "HTTP 404" and the message
     * "The response status is 404".
     */
    static class HttpErrorCode implements IErrorObject {
        private final int statusCode;

        HttpErrorCode(int statusCode) {
            this.statusCode = statusCode;
        }

        public String getName() {
            return "HTTP " + statusCode;
        }

        public String getMessage() {
            return "The response status is " + statusCode;
        }

        /**
         * Same as getName, so the error prints in its short form.
         */
        @Override
        public String toString() {
            return getName();
        }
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
