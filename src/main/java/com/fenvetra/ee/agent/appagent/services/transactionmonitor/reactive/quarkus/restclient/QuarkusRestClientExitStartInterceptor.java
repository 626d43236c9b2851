/*
 * Marks the start of an asynchronous HTTP exit for a Quarkus reactive REST client call, building
 * on AAsyncExitPointStartInterceptor. It supplies HTTP as the exit type and the first call
 * parameter as the payload. As the context it supplies an HTTPHost that
 * QuarkusRestClientReflectorUtils builds from that same parameter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusRestClientExitStartInterceptor extends AAsyncExitPointStartInterceptor {

    /**
     * Unlike in the exit interceptor, INTERCEPTOR here equals the class name, so NAME and DESC end
     * in QuarkusRestClientExitStartInterceptor.
     */
    private static final String INTERCEPTOR = "QuarkusRestClientExitStartInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusRestClientExitStartInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusRestClientExitStartInterceptor");

    private final QuarkusRestClientReflectorUtils quarkusRestClientReflectorUtils;

    @Inject
    public QuarkusRestClientExitStartInterceptor(QuarkusRestClientReflectorUtils quarkusRestClientReflectorUtils, ATEPConstructorArgs args) {
        super(args);
        this.quarkusRestClientReflectorUtils = quarkusRestClientReflectorUtils;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.HTTP;
    }

    /**
     * Returns paramValues[0] without a null or length check, so it relies on the call having at
     * least one parameter.
     */
    @Override
    protected Object getPayload(Object invokedObject, Object returnValue, Object[] paramValues) {
        return paramValues[0];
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
     * Answers true, because both getPayload and getContext read paramValues[0].
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    /**
     * Returns null when paramValues is null. Otherwise it returns the result of createHttpHost,
     * which may be null; a null result is only logged at debug level and is not replaced.
     */
    @Override
    public Object getContext(Object invokedObject, Object[] paramValues, Object returnValue) {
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
}
