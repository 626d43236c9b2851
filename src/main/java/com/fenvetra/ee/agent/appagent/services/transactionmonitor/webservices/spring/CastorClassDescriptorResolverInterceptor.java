/*
 * Keeps, for each Castor class descriptor passing through the intercepted methods, its Java class
 * name mapped to its XML name, in a static concurrent map shared by every instance. All the work
 * is done at method end: the first argument is either a Map whose values are descriptors, or an
 * object whose descriptors getter returns them. Each descriptor's javaClass and XMLName getters
 * are read reflectively. SpringWebServiceClientInterceptor reads the map through getXMLName.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches Castor's class descriptor cache as it is filled (addAllDescriptors, setMappingLoader)
 * and keeps the XML name of each described class: the operation SpringWebServiceClientInterceptor
 * shows for a request payload of that class.
 */
public class CastorClassDescriptorResolverInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.CastorClassDescriptorResolverInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Castor";
    private static final int ID = FastInterceptorClassRegistry.Id.CastorClassDescriptorResolverInterceptor.ordinal();

    /**
     * Static so readers need no instance; entries are never removed, and a later descriptor for
     * the same class replaces the earlier name.
     */
    private static final Map<String, String> xmlNamesByClassName = new ConcurrentHashMap<String, String>();

    /**
     * className must not be null: ConcurrentHashMap.get throws NullPointerException on a null key.
     */
    public static String getXMLName(String className) {
        return xmlNamesByClassName.get(className);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // No state is needed: the descriptors are read once the method has returned.
        return null;
    }

    /**
     * addAllDescriptors' map values, or the mapping loader's descriptors.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // A null or empty parameter array gives a null argument instead of an index error.
        Object argument = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        Object descriptors = argument instanceof Map ? ((Map<?, ?>) argument).values()
                : ReflectionUtility.invokeSimpleGetterRecursiveWithString(argument, "descriptors");
        // Anything but a Collection, null included, ends here with nothing recorded.
        if (!(descriptors instanceof Collection)) {
            return;
        }
        for (Object descriptor : (Collection<?>) descriptors) {
            Object javaClass = ReflectionUtility.invokeSimpleGetterRecursiveWithString(descriptor, "javaClass");
            Object xmlName = ReflectionUtility.invokeSimpleGetterRecursiveWithString(descriptor, "XMLName");
            // Only a Class with a String name is kept, which also keeps nulls out of the
            // ConcurrentHashMap; e.g. a descriptor of com.example.Order with XML name "order"
            // stores "com.example.Order" -> "order".
            if (javaClass instanceof Class && xmlName instanceof String) {
                xmlNamesByClassName.put(((Class<?>) javaClass).getName(), (String) xmlName);
            }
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
