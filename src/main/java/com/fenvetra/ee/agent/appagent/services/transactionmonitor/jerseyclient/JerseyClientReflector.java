/*
 * Reads and writes Jersey client request objects by reflection. It resolves the target host from a
 * request context's URI, puts correlation and trace headers into a request's header map, and picks
 * the request context out of an intercepted method's arguments. The only shared state is the
 * static logger; failures are logged, and the method then returns null or skips the write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HttpHostUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JerseyClientReflector {

    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.async.jerseyclient..JerseyClientReflector");

    private static final String REQUEST_URI = "requestUri";

    private static final String GETTER_FOR_HEADERS = "headers";

    private static final String REQUEST_CONTEXT_METHOD = "getRequestContext";

    private static final String CLIENT_REQUEST_CLASS = "org.glassfish.jersey.client.ClientRequest";
    

    /**
     * Returns null when the requestUri getter yields null; otherwise the host is built by
     * getHttpHostFromRequestURI, which can also return null.
     */
    public HTTPHost getHttpHostInfoFromRequestInfo(Object requestContext) {

        Object uri = ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestContext, REQUEST_URI);

        if (uri == null) {
            logger.debug("error while fetching RequestUri from requestContext.");
            return null;
        }
        return getHttpHostFromRequestURI(uri);

    }

    /**
     * Only a java.net.URI is converted; any other type, such as a String holding a URL, is logged
     * at debug and yields null.
     */
    public HTTPHost getHttpHostFromRequestURI(Object uri) {

        if (uri instanceof URI) {
            return HttpHostUtil.httpHostConstructor((URI) uri);
        } else {
            logger.debug("Uri not an instance of java.net.URI");
        }
        return null;

    }

    public void addCorrelationHeader(Object request, String header) {
        addHeader(request, "singularityheader", header);
    }

    public void addTraceparentHeader(Object request, String header) {
        addHeader(request, "traceparent", header);
    }

    public void addTracestateHeader(Object request, String header) {
        addHeader(request, "tracestate", header);
    }


    /**
     * map.put replaces any existing values under headerName with a one-element list, so calling it
     * twice for the same name keeps only the later value. A null header map means the header is
     * silently skipped.
     */
    private void addHeader(Object request, String headerName, String header) {
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> map = (Map<String, List<Object>>) ReflectionUtility
                .invokeSimpleGetterRecursiveWithString(request, GETTER_FOR_HEADERS);
        if (map == null) {
            logger.debug("unable to get header map for jersey client request.");
            return;
        }
        List<Object> headerAsList = new ArrayList<Object>(1);
        headerAsList.add(header);
        map.put(headerName, headerAsList);
    }

    /**
     * Returns null for a null or empty array or a null first argument. A first argument whose
     * exact class name is ClientRequest is returned unchanged; a subclass does not match and goes
     * through the getRequestContext getter instead. A ReflectionException is logged only when it
     * is not cached, and null is returned.
     */
    public Object getRequestContext(Object[] paramValues) {
        Object retObj = null;
        if (paramValues != null && paramValues.length != 0 && paramValues[0] != null) {
            // A ClientRequest argument is returned as is; otherwise its request context is fetched by reflection
            if (paramValues[0].getClass().getName().equals(CLIENT_REQUEST_CLASS)) {
                return paramValues[0];
            } else {
                try {
                    retObj = ReflectionUtility.invokeSimpleGetter(paramValues[0], REQUEST_CONTEXT_METHOD);
                } catch (ReflectionException e) {
                    if (!e.isCached()) {
                        logger.error("unable to get the payload object", e);
                    }
                }
                return retObj;
            }
        }
        return retObj;
    }

}
