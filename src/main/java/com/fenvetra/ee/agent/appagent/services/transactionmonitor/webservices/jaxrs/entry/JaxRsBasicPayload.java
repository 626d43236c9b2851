/*
 * Holds the details of one JAX-RS resource method call for the REST entry handling: the invoked
 * object, the class and method names, the arguments and the transformation id. The HTTP method and
 * the class and method Path values are resolved lazily by reflection and cached in fields that
 * init clears, because one instance is reused across calls on a thread. The Method object is
 * looked up afresh on each resolution from the transformation's descriptor. The URI is recomputed
 * on every request from a UriInfo argument.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.util.Arrays;

public class JaxRsBasicPayload extends RestPayload
{
    /**
     * Identifies the instrumented method. It is used to get the method's descriptor, and from that
     * the parameter types needed to find the exact overload.
     */
    private int transformationId;
    public JaxRsBasicPayload init(Object invokedObject, String className, String methodName, Object[] paramValues,
                                  int transformationId)
    {
        this.paramValues = paramValues;
        this.invokedObject = invokedObject;
        this.resourceClassName = className;
        this.resourceMethodName = methodName;
        this.transformationId = transformationId;
        // read again for this call, not kept from the last resource method called on the thread
        this.httpMethod = this.classAnnotationPath = this.methodAnnotationPath = null;
        return this;
    }

    @Override
    public String getMethodName()
    {
        return this.resourceMethodName;
    }

    @Override
    public String getResourceClassName()
    {
        return this.resourceClassName;
    }

    @Override
    public String getHttpMethod()
    {
        // Resolved on first use. If no matching annotation is found the field stays null and the
        // lookup is repeated on the next call. For example, a method annotated jakarta.ws.rs.POST
        // yields POST.
        if (httpMethod == null) {
            Object method = getMethodObj();
            if (method != null) {
                String applicableAnnotation = JaxRsUtil.checkAnnotationForJaxRsMethodWithDeepSearch((Method) method,
                        JaxRsAnnotationEntryInterceptor.annotations, logger);
                if (applicableAnnotation != null) {
                    httpMethod = JaxRsUtil.getMethodValue(applicableAnnotation);
                }
            }
        }
        return httpMethod;
    }

    @Override
    protected Object getMethodObj()
    {
        // Parameter types come from the descriptor so that overloads with the same name are told
        // apart. The result is null if the lookup fails.
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        return JaxRsUtil.getMethodFromClass(invokedObject, getMethodName(), paramType, logger);
    }

    @Override
    public String getMethodAnnotation()
    {
        // The Path value on the method, found through the deep search. On failure the field stays
        // null, the error is logged, and the next call tries again.
        if (methodAnnotationPath == null) {
            try {
                Object method = getMethodObj();
                if (method != null) {
                    methodAnnotationPath = (String) ReflectionUtility.getAnnotationElementForMethodWithDeepSearch(
                            (Method) method, JaxRsConstants.PATH_ANNOTATION, JaxRsConstants.VALUE
                    );
                }
            } catch (ReflectionException e) {
                logger.debug("Could not retrieve annotation from method object " + getResourceClassName(), e);
            }
        }
        return methodAnnotationPath;
    }

    @Override
    protected Class getResourceObj()
    {
        Class resourceObject = null;
        try {
            // Loads the invoked object's class by name through the thread context class loader;
            // returns null if that loader cannot find it.
            resourceObject = ReflectionUtility.classForName(invokedObject.getClass().getName(), false,
                    Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            logger.debugParams("Failed to find resource obj:", e);
        }
        return resourceObject;
    }

    @Override
    public String getClassAnnotation()
    {
        // Same lazy scheme as the method Path, but run on the class returned by getResourceObj.
        if (classAnnotationPath == null) {
            try {
                classAnnotationPath = (String) ReflectionUtility.getAnnotationElementForClassWithDeepSearch(
                        getResourceObj(),
                        JaxRsConstants.PATH_ANNOTATION,
                        JaxRsConstants.VALUE
                );
            } catch (ReflectionException e) {
                logger.debug("Could not retrieve annotation from class object " + getResourceClassName(), e);
            }
        }
        return classAnnotationPath;
    }

    @Override
    public String getRestURI()
    {
        // Not cached: each call rebuilds the parameter types and asks the first UriInfo argument
        // for its path.
        Class[] paramType = JaxRsUtil.getMethodParamType(invokedObject, transformationId, logger);
        return JaxRsUtil.fetchUriFromMethodParams(paramType, paramValues, logger);
    }

    @Override
    public Object[] getMethodParamValues()
    {
        return paramValues;
    }

    @Override
    public String toString()
    {
        // Also prints fields inherited from RestPayload that this class does not set.
        return "JaxRsBasicPayload{" +
                "restHost='" + restHost + '\'' +
                ", restPort='" + restPort + '\'' +
                ", httpMethod='" + httpMethod + '\'' +
                ", restURI='" + restURI + '\'' +
                ", resourceClassName='" + resourceClassName + '\'' +
                ", resourceMethodName='" + resourceMethodName + '\'' +
                ", classAnnotationPath='" + classAnnotationPath + '\'' +
                ", methodAnnotationPath='" + methodAnnotationPath + '\'' +
                ", invokedObject=" + invokedObject +
                ", requestObject=" + requestObject +
                ", paramValues=" + Arrays.toString(paramValues) +
                ", methodParamValues=" + Arrays.toString(methodParamValues) +
                '}';
    }
}
