/*
 * Reads HTTP request and response data from Undertow objects by reflection, calling each method by
 * its name so that no Undertow type appears in the signatures. Each getter makes one reflective
 * call or walks one getter chain. When the call fails or yields null, it returns a fixed fallback:
 * "" for text, -1 for ports and status, 0 for content length, null for header objects. Failures
 * are logged at debug only when the ReflectionException is not marked cached. Header reads go
 * through getRequestHeaders, then get, then peek, and cookies are parsed from the Cookie header
 * found that way. Writing a response header needs the HttpString class, which is loaded lazily
 * from the response's class loader and held weakly in the one piece of instance state.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play.CookieUtility;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The static helpers share no state; only the response-header methods use the singleton's cached
 * class reference.
 */
@Singleton
public class UndertowReflectorUtils {
    /**
     * Starts empty and is filled by initializeHttpStringClass; because the reference is weak, the
     * class can be collected and is then loaded again on a later call.
     */
    WeakReference<Class<?>> httpStringClass = new WeakReference<Class<?>>(null);

    @Inject
    public UndertowReflectorUtils() {
    }

    /**
     * Returns null when the header map lookup fails; otherwise the text comes from peek on the
     * value collection returned for the name.
     */
    static String getHeader(IADLogger logger, Object request, String headerName) {
        String header = null;
        Object headerMap = getRequestHeaders(logger, request);
        Object hdr = null;
        try {
            hdr = ReflectionUtility.invokeMethod(headerMap, "get", Types.STRING_CLASS_ARRAY, new Object[]{headerName});
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to get header {} from request", new Object[]{headerName});
            }
            // header is still null here, so a failed lookup yields null rather than "".
            return header;
        }

        try {
            // If peek fails, hdr still holds the collection returned by get, so the text below is
            // that collection's toString rather than a single value.
            hdr = ReflectionUtility.invokeMethod(hdr, "peek");
        } catch (ReflectionException e) {
            if (!e.isCached()) {
                logger.debugParams("Unable to get header {} from request", new Object[]{headerName});
            }
        }
        // A header absent from the request gives null here, not an empty string.
        header = hdr != null ? hdr.toString() : null;

        return header;
    }

    /**
     * Yields null when the reflective call fails, so callers such as getHeader must be ready for a
     * null map.
     */
    static Object getRequestHeaders(IADLogger logger, Object request) {
        Object headerMap = null;
        try {
            headerMap = ReflectionUtility.invokeMethod(request, "getRequestHeaders");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to get request headerMap", e);
        }
        return headerMap;
    }

    static String getURI(IADLogger logger, Object request) {
        String uri = null;
        try {
            uri = (String) ReflectionUtility.invokeMethod(request, "getRequestURI");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve URI from request", e);
        }
        // An empty string, never null, signals a missing URI; getURL, getScheme and getHost follow
        // the same rule.
        return uri != null ? uri : "";
    }

    static String getURL(IADLogger logger, Object request) {
        String url = null;
        try {
            url = (String) ReflectionUtility.invokeMethod(request, "getRequestURL");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve URL from request", e);
        }
        return url != null ? url : "";
    }

    static String getScheme(IADLogger logger, Object request) {
        String scheme = null;
        try {
            scheme = (String) ReflectionUtility.invokeMethod(request, "getRequestScheme");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve Scheme from request", e);
        }
        return scheme != null ? scheme : "";
    }

    static String getHost(IADLogger logger, Object request) {
        String host = null;
        try {
            host = (String) ReflectionUtility.invokeMethod(request, "getHostName");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve HostName from request", e);
        }
        return host != null ? host : "";
    }

    static int getPort(IADLogger logger, Object request) {
        Integer port = null;
        try {
            port = (Integer) ReflectionUtility.invokeMethod(request, "getHostPort");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve port from request", e);
        }
        // -1 marks an unknown port, separate from any real port number.
        return port != null ? port : -1;
    }

    static String getHTTPMethod(IADLogger logger, Object request) {
        Object method = null;
        try {
            method = ReflectionUtility.invokeMethod(request, "getRequestMethod");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve http method from request", e);
        }
        // The method is kept as an Object and turned to text with toString, so the returned value
        // need not be a String.
        return method != null ? method.toString() : "";
    }

    /**
     * Reads from the exchange rather than the request; -1 means no status could be read.
     */
    static int getStatusCode(IADLogger logger, Object exchange) {
        Integer statusCode = null;
        try {
            statusCode = (Integer) ReflectionUtility.invokeMethod(exchange, "getStatusCode");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve the response status code", e);
        }
        return statusCode != null ? statusCode : -1;
    }

    static String getLocalAddr(IADLogger logger, Object request) {
        // The whole chain from connection to local address to address is given as one string; a
        // null result is always logged, with no cached-exception check as in the try-based
        // getters.
        Object localAddress = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getAddress()");
        if (localAddress == null)
            logger.debug("Unable to get local address.");
        return localAddress != null ? localAddress.toString() : "";
    }

    static int getLocalPort(IADLogger logger, Object request) {
        // The last step of the chain must yield an Integer for this cast; null gives -1.
        Integer localPort = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getLocalAddress().getPort()");
        if (localPort == null)
            logger.debug("Unable to get local port");
        return localPort != null ? localPort : -1;
    }

    static String getRemoteAddr(IADLogger logger, Object request) {
        Object remoteAddress = ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getAddress()");
        if (remoteAddress == null)
            logger.debug("Unable to get remote address");
        return remoteAddress != null ? remoteAddress.toString() : "";
    }

    static int getRemotePort(IADLogger logger, Object request) {
        Integer remotePort = (Integer) ReflectionUtility.invokeSimpleGetterRecursiveWithString(request, "getConnection().getPeerAddress().getPort()");
        if (remotePort == null)
            logger.debug("Unable to get remote port");
        return remotePort != null ? remotePort : -1;
    }

    static String getQueryString(IADLogger logger, Object request) {
        String queryString = null;
        try {
            queryString = (String) ReflectionUtility.invokeMethod(request, "getQueryString");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to retrieve http method from request", e);
        }
        return queryString != null ? queryString : "";
    }

    static int getContentLength(IADLogger logger, Object request) {
        Long contentLength = null;
        try {
            // The Long is narrowed with intValue, so values above 2147483647 wrap: 3000000000
            // becomes -1294967296.
            contentLength = (Long) ReflectionUtility.invokeMethod(request, "getRequestContentLength");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to get content length", e);
        }
        return contentLength != null ? contentLength.intValue() : 0;
    }

    /**
     * Parses the raw Cookie header with CookieUtility.decode and returns the map's values in a new
     * mutable list, which is empty when the header is missing, empty or not decoded.
     */
    static List<RequestCookie> getRequestCookies(IADLogger logger, Object request) {
        Map<String, RequestCookie> cookieMap = null;
        String cookieString = getHeader(logger, request, "Cookie");
        if (!StringOperations.isEmpty(cookieString))
            cookieMap = CookieUtility.decode(cookieString);
        if (cookieMap != null) {
            return new ArrayList<>(cookieMap.values());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Instance method, unlike the request getters; returns null when the response has no reachable
     * getResponseHeaders.
     */
    Object getResponseHeaders(IADLogger logger, Object response) {
        Object responseHeaders = null;
        try {
            responseHeaders = ReflectionUtility.invokeMethod(response, "getResponseHeaders");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debug("Unable to get response headers", e);
        }
        return responseHeaders;
    }

    /**
     * The header map is keyed by HttpString, so the key is built through its String constructor
     * and put is resolved against the (HttpString, String) signature. No exception reaches the
     * caller: reflection failures are logged unless cached, and a class that cannot be found is
     * always logged.
     */
    void addResponseHeader(IADLogger logger, Object response, Object headers, String key, String value) {
        try {
            initializeHttpStringClass(response);
            if (httpStringClass.get() != null) {
                Object keyObject = ReflectionUtility.newInstance(httpStringClass.get(), new Class[]{String.class}, new Object[]{key});
                ReflectionUtility.invokeMethod(headers, "put", new Class[]{httpStringClass.get(), String.class}, new Object[]{keyObject, value});
            } else
                logger.debug("Unable to add Response header as cannot get Header Key Class");
        } catch (ReflectionException e) {
            if (!e.isCached())
                logger.debugParams("Unable to add {} header to response", new Object[]{key});
        } catch (ClassNotFoundException e) {
            logger.debug("Error occured trying to get Key class.", e);
        }
    }

    /**
     * Synchronized so that concurrent first calls load the class once; it is loaded through the
     * response object's class loader with initialize set to false, so no static initialisers run
     * here.
     */
    synchronized void initializeHttpStringClass(Object response) throws ClassNotFoundException {
        if (httpStringClass.get() == null) {
            ClassLoader classLoader = response.getClass().getClassLoader();
            httpStringClass = new WeakReference<Class<?>>(Class.forName("io.undertow.util.HttpString", false, classLoader));
        }
    }

    /**
     * Reads the agent's own correlation header by its fixed lower-case name.
     */
    String getCorrelationHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "singularityheader");
    }

    /**
     * traceparent and tracestate are the W3C Trace Context headers, read the same way as any other
     * header.
     */
    String getTraceparentHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "traceparent");
    }

    String getTracestateHeader(IADLogger logger, Object request) {
        return getHeader(logger, request, "tracestate");
    }
}
