/*
 * Gives Quarkus REST client instrumentation reflective access to a request context object, so no
 * compile-time dependency on the client classes is needed. createHttpHost reads the target URI to
 * build the host description of the outgoing call, and addCorrelationHeader writes the correlation
 * header into the request headers before sending. Reflection failures are caught and result in a
 * null host or a skipped header, so a traced call is never interrupted.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusRestClientReflectorUtils {


    @Inject
    public QuarkusRestClientReflectorUtils() {
    }

    /**
     * Returns null when the context is null or getUri cannot be invoked. The result of getUri must
     * be a URI, because a ClassCastException is not caught here.
     */
    public HTTPHost createHttpHost(IADLogger logger, Object requestContext){
        if (requestContext == null) {
            logger.debug("Request Context is null");
            return null;
        }
        try {
            URI uri = (URI) ReflectionUtility.invokeMethod(requestContext, "getUri");
            return HttpHostUtil.httpHostConstructor(uri);
        } catch (ReflectionException e) {
            // The error is logged only when isCached() is false on the exception.
            if (!e.isCached()) {
                logger.error("Not able to get host and port information");
            }
        }

        return null;
    }

    /**
     * Adds the correlation header to the request headers.
     */
    public void addCorrelationHeader(IADLogger logger, Object[] paramValues, String header){
        addHeader(logger, paramValues, "singularityheader", header);
    }

    /**
     * Requires paramValues to have at least one element. An empty array throws
     * ArrayIndexOutOfBoundsException, which the ReflectionException handler does not catch.
     */
    private void addHeader(IADLogger logger, Object[] paramValues, String headerName, String headerValue){
        try {
            Object requestContext = paramValues[0];
            if (requestContext == null) {
                logger.debug("Request Context is null");
                return;
            }
            Object headers = ReflectionUtility.invokeMethod(requestContext, "getRequestHeaders");
            if (headers == null) {
                logger.debug("Header map is null");
                return;
            }
            String[] params = {headerName, headerValue};
            // "header" is looked up with the parameter types in Types.STRING_OBJECT_CLASS_ARRAY,
            // and headerName and headerValue are passed in that order.
            ReflectionUtility.invokeMethod(headers, "header", Types.STRING_OBJECT_CLASS_ARRAY, params);

        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.error("Error occurred in decorating request object", e);
            }
        }
    }
}
