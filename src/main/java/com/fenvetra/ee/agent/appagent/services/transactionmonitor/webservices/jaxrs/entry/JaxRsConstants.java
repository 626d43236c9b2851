/*
 * Names of jakarta.ws.rs annotations, injected parameter types and accessor methods, all used
 * through reflection rather than direct type references.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

public class JaxRsConstants
{
    /**
     * The part after the last dot of these names is reported as the HTTP method; for example, GET
     * comes from jakarta.ws.rs.GET.
     */
    public static final String GET_METHOD_ANNOTATION = "jakarta.ws.rs.GET";
    public static final String POST_METHOD_ANNOTATION = "jakarta.ws.rs.POST";
    public static final String PUT_METHOD_ANNOTATION = "jakarta.ws.rs.PUT";
    public static final String DELETE_METHOD_ANNOTATION = "jakarta.ws.rs.DELETE";
    public static final String PATCH_METHOD_ANNOTATION = "jakarta.ws.rs.PATCH";
    public static final String OPTION_METHOD_ANNOTATION = "jakarta.ws.rs.OPTIONS";
    public static final String HEAD_METHOD_ANNOTATION = "jakarta.ws.rs.HEAD";
    public static final String PATH_ANNOTATION = "jakarta.ws.rs.Path";
    public static final String VALUE = "value";
    /**
     * Short names matched as substrings of parameter class names, alongside the interface check on
     * the full names below.
     */
    public static final String URI_INFO = "UriInfo";
    public static final String HTTP_HEADERS = "HttpHeaders";
    public static final String JAKARTA_URI_INFO = "jakarta.ws.rs.core.UriInfo";
    public static final String JAKARTA_HTTP_HEADERS = "jakarta.ws.rs.core.HttpHeaders";
    /**
     * Invoked reflectively on HttpHeaders and UriInfo arguments.
     */
    public static final String GET_HEADER_STRING = "getHeaderString";
    public static final String ABSOLUTE_PATH = "getAbsolutePath";
    public static final String PATH = "getPath";
}
