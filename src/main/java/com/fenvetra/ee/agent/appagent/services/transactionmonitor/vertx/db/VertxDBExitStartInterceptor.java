/*
 * Marks the start of the same asynchronous JDBC exit on the pooled connection's schedule call and
 * leaves the start handling to its base class. Its payload is the result handler of the command in
 * argument 1, read by VertxDBReflector, so it names the same object that VertxDBExitInterceptor
 * ties to its exit call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class VertxDBExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    private static final String INTERCEPTOR = "VertxDBExitStartInterceptor";
    private static final String DESC = "exit.vertx.db." + INTERCEPTOR;
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.VertxDBExitStartInterceptor.ordinal();

    @Inject
    public VertxDBExitStartInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.JDBC;
    }

    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
       // Null when fewer than two arguments arrive or the handler cannot be read.
       return  VertxDBReflector.getPayloadForQuery(paramValues);
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    /**
     * If parameters were not passed, paramValues would be null and getPayloadForQuery would return
     * null.
     */
    public boolean shouldPassParamsToOnMethodBegin(){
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
}
