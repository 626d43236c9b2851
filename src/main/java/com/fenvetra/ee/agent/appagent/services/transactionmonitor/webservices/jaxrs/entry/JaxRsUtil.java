/*
 * Static helpers that turn an instrumented method's transformation id into loaded parameter
 * classes and then look for JAX-RS specifics among them. getMethodParamType chains getMethodDesc,
 * which asks the BCI engine for the method descriptor, with extractParamTypes. Its result feeds
 * the HttpHeaders and UriInfo scans and the Method lookup. ReflectionException and
 * ClassNotFoundException are logged at debug level, except exceptions marked cached, and become
 * null or -1 results instead of propagating.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import org.objectweb.asm.Type;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;
import java.util.HashSet;

public class JaxRsUtil
{
    public static String getMethodDesc(int transformationId)
    {
        // Resolved through the global injector on every call; nothing is cached here.
        final TransformationInfo transformationInfo = LifeCycleManager.getInjector().getBCIEngineService().
                getTransformationRuleEngine().getTransformationInfo(transformationId);
        final MethodInfo methodInfo = transformationInfo.getMethodInfo();
        return methodInfo.getDesc();
    }

    public static Class[] extractParamTypes(Object invokeObj, String desc, IADLogger logger)
    {
        // For the descriptor (Ljava/lang/String;Ljakarta/ws/rs/core/HttpHeaders;)V this gives
        // java.lang.String and jakarta.ws.rs.core.HttpHeaders, in parameter order.
        Type[] argumentType = Type.getArgumentTypes(desc);
        String[] classNameArr = new String[argumentType.length];
        for (int i=0;i<argumentType.length;i++) {
            classNameArr[i] = argumentType[i].getClassName();
        }
        Class[] result = new Class[classNameArr.length];

        for (int i = 0; i < classNameArr.length; i++) {
            try {
                // Loaded through the invoked object's own class loader, so the names resolve as
                // the resource class sees them.
                result[i] = ReflectionUtility.classForName(classNameArr[i], false, invokeObj.getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                logger.debugParams("Failed to find class obj:", e);
                // That slot stays null, and the later slots are still loaded.
            }
        }
        return result;
    }

    public static Object getMethodFromClass(Object invokedObject, String methodName, Class[] paramType, IADLogger logger)
    {
        try {
            // Searches the runtime class of the invoked object; returns null on failure.
            return ReflectionUtility.getMethodFromClass(invokedObject.getClass(), methodName, paramType);
        }catch (ReflectionException e){
            if(!e.isCached()) {
                logger.debugParams("Could not get method from class: ", e);
            }
        }
        return null;
    }

    public static String checkAnnotationForJaxRsMethodWithDeepSearch(Method method, HashSet<String> annotationSet, IADLogger logger)
    {
        try {
            // Returns the name of the matching annotation from the set, or null when none matches
            // or the search fails.
            return ReflectionUtility.getAppliedAnnotationForJaxRsMethodWithDeepSearch(method, annotationSet);
        }catch (ReflectionException e){
            if(!e.isCached()) {
                logger.debugParams("Error in searching for Annotation for method: ", e);
            }
        }
        return null;
    }

    public static Class[] getMethodParamType(Object invokedObj, int transformationId, IADLogger logger)
    {
        String methodDesc = getMethodDesc(transformationId);
        return extractParamTypes(invokedObj, methodDesc, logger);
    }

    public static String getMethodValue(String methodAnnotation)
    {
        // For jakarta.ws.rs.DELETE this returns DELETE. A name with no dot is returned whole,
        // since lastIndexOf gives -1 and the substring starts at 0.
        return methodAnnotation.substring(methodAnnotation.lastIndexOf(".")+1);
    }

    public static String fetchUriFromMethodParams(Class[] paramType, Object[] paramValues, IADLogger logger)
    {
        String uri = null;
        boolean isUriInfoAvailable =  false;
        // we are fetching uri from here
        for(int i=0; i<paramType.length;i++) {
            // A parameter counts as UriInfo if its class name contains UriInfo or it implements
            // the jakarta UriInfo interface. Null slots left by failed class loads are skipped.
            if (paramType[i] != null && (paramType[i].getName().contains(JaxRsConstants.URI_INFO) ||
                    ReflectionUtility.declaresInterfaceRecursively(paramType[i], JaxRsConstants.JAKARTA_URI_INFO))) {
                isUriInfoAvailable = true;
                try {
                    // The path is read from the absolute request URI object that the first call
                    // returns.
                    Object absolutePath = ReflectionUtility.invokeMethod(paramValues[i], JaxRsConstants.ABSOLUTE_PATH);
                    uri = ReflectionUtility.invokeMethod(absolutePath, JaxRsConstants.PATH).toString();
                } catch (ReflectionException e) {
                    if (!e.isCached()) {
                        logger.debugParams("Unable to fetch uri info from the parameters", e);
                    }
                }
                // Only the first matching parameter is tried; if its invocation fails, the result
                // stays null.
                break;
            }
        }
        if (!isUriInfoAvailable) {
            logger.debugParams("No Rest Uri Found, inject uri info in method params");
            return uri;
        }
        return uri;
    }

    public static int checkHttpHeadersInParams(Class[] paramType, IADLogger logger) {
        int httpHeaderIndex = -1;
        // Returns the index of the first HttpHeaders-like parameter, for example 1 for (String,
        // HttpHeaders), or -1 when none matches, which makes the interceptor skip header reading.
        for(int i=0; i<paramType.length;i++) {
            if (paramType[i] != null && (paramType[i].getName().contains(JaxRsConstants.HTTP_HEADERS) ||
                    ReflectionUtility.declaresInterfaceRecursively(paramType[i], JaxRsConstants.JAKARTA_HTTP_HEADERS))) {
                httpHeaderIndex = i;
                break;
            }
        }
        if (httpHeaderIndex == -1) {
            logger.debugParams("HttpHeaders not injected in method params, no correlation");
            return httpHeaderIndex;
        }
        return httpHeaderIndex;
    }
}
