package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A call of a REST resource method, as JaxRsTransactionAcceptor names it: the resource's class and
 * method, their @Path values, the HTTP method and the request URI. Reused on a thread: the
 * subclass's init refills it.
 */
public abstract class RestPayload extends AMatchPointPayload {

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jaxrs.RestPayload");

    protected String restHost;
    protected String restPort;
    protected String httpMethod;
    protected String restURI;
    protected String resourceClassName;
    protected String resourceMethodName;
    protected String classAnnotationPath;
    protected String methodAnnotationPath;
    protected Object invokedObject;
    protected Object requestObject;
    protected Object[] paramValues;
    protected Object[] methodParamValues;

    public abstract String getMethodName();

    public abstract String getResourceClassName();

    /**
     * GET, POST, ...; null when the method carries none.
     */
    public abstract String getHttpMethod();

    /**
     * The resource method (a java.lang.reflect.Method); null when it can't be found.
     */
    protected abstract Object getMethodObj();

    /**
     * The method's @Path value; null without one.
     */
    public abstract String getMethodAnnotation();

    protected abstract Class getResourceObj();

    /**
     * The resource class's @Path value; null without one (a sub-resource).
     */
    public abstract String getClassAnnotation();

    /**
     * The path of the request URI; null when it can't be read.
     */
    public abstract String getRestURI();

    public abstract Object[] getMethodParamValues();
}
