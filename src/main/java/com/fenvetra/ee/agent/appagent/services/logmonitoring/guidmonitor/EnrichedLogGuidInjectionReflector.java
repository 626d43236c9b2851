/*
 * Calls a logging library's static put and remove methods by reflection, so that key/value pairs
 * can be set in and cleared from whichever library the current thread's context class loader can
 * see. A LogGuidInjector supplies the class name, the method names, the argument types and a cache
 * slot index. tag and unTag resolve the class and then the method through caches keyed by the
 * context class loader, and invoke the method with no target object. safeTag and safeUnTag wrap
 * those calls, log any failure and return it as false so that callers can count failures.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class EnrichedLogGuidInjectionReflector {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EnrichedLogGuidInjectionReflector");
    /**
     * Holds one array per context class loader, with one slot per injector cache index, so an
     * index outside 0..2 makes the array access throw. The WeakHashMap keys and the WeakReference
     * values let a loader and its classes be collected.
     */
    private static final Map<ClassLoader, WeakReference<Class<?>>[]> classArrayCache =
            createSynchronisedMap(new WeakHashMap<ClassLoader, WeakReference<Class<?>>[]>());
    /**
     * Put methods are cached apart from remove methods because both lookups use the same injector
     * cache index, so a single shared array would return a put method for a remove call.
     */
    private static Map<ClassLoader, WeakReference<Method>[]> putMethodArrayCache =
            createSynchronisedMap(new WeakHashMap<ClassLoader, WeakReference<Method>[]>());
    private static Map<ClassLoader, WeakReference<Method>[]> removeMethodArrayCache =
            createSynchronisedMap(new WeakHashMap<ClassLoader, WeakReference<Method>[]>());

    /**
     * Returns true only when tag completes; every exception is logged and turned into false.
     */
    public static boolean safeTag(LogGuidInjector logGuidInjector, String keyName, String keyValue) {
        try {
            tag(logGuidInjector, keyName, keyValue);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + logGuidInjector.getClassName()+"using classloader" + Thread.currentThread().getContextClassLoader(), e);

        } catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + logGuidInjector.getPutMethod() + "using classloader: " + Thread.currentThread().getContextClassLoader(), e);

        } catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + logGuidInjector.getClassName() + "." + logGuidInjector.getPutMethod() + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);

        } catch (Throwable t) {
            logger.trace("Error occurred while trying to tag GUID context.", t);
            t.printStackTrace(Console.out());
        }
        return false;
    }

    /**
     * Follows the same contract as safeTag, but for the remove call.
     */
    public static boolean safeUnTag(LogGuidInjector logGuidInjector, String keyName) {
        try {
            unTag(logGuidInjector, keyName);
            return true;
        } catch (ClassNotFoundException e) {
            logger.trace("Unable to load GuidInjector class: " + logGuidInjector.getClassName()+"using classloader" + Thread.currentThread().getContextClassLoader(), e);

        } catch (IllegalAccessException e) {
            logger.warn("Failed to invoke GuidInjector method: " + logGuidInjector.getPutMethod() + "using classloader: " + Thread.currentThread().getContextClassLoader(), e);

        } catch (NoSuchMethodException e) {
            logger.info("Failed to find method: " + logGuidInjector.getClassName() + "." + logGuidInjector.getPutMethod() + " using classloader: " + Thread.currentThread().getContextClassLoader(), e);

        } catch (Throwable t) {
            logger.trace("Error occurred while trying to tag GUID context.", t);
            t.printStackTrace(Console.out());
        }
        return false;
    }

    public static void unTag(LogGuidInjector logGuidInjector, String keyName) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String className = logGuidInjector.getClassName();
        Class<?> methodClass = getClass(className, logGuidInjector.getCacheIndex());
        Method method = getMethod(methodClass, logGuidInjector.getRemoveMethod(), logGuidInjector.getRemoveArgs(), logGuidInjector.getCacheIndex(), false);
        // Passing null as the target only works for a static method; an instance method would make
        // Method.invoke throw NullPointerException, which safeUnTag then catches.
        method.invoke(null, keyName);
    }

    public static void tag(LogGuidInjector logGuidInjector, String keyName, String keyValue) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        String className = logGuidInjector.getClassName();
        Class<?> methodClass = getClass(className, logGuidInjector.getCacheIndex());
        // The true flag selects the put-method cache; the class is resolved before the method
        // because the method lookup needs it.
        Method method = getMethod(methodClass, logGuidInjector.getPutMethod(), logGuidInjector.getPutArgs(), logGuidInjector.getCacheIndex(), true);
        method.invoke(null, keyName, keyValue);
    }

    /**
     * Returns the cached class while its weak reference is live. Otherwise it loads the class with
     * initialize set to false, so no static initializer runs here, and stores it in slot
     * cacheIndex.
     */
    private static Class<?> getClass(String name, int cacheIndex) throws ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        if (classArrayCache.containsKey(cl)) {
            // A slot is null until that injector's first successful load, and a live slot can
            // still yield null after collection, in which case the class is loaded again.
            if (classArrayCache.get(cl)[cacheIndex] != null) {
                Class<?> c = classArrayCache.get(cl)[cacheIndex].get();
                if (c != null) return c;
            }
        }

        Class<?> result = ReflectionUtility.classForName(name, false, Thread.currentThread().getContextClassLoader());
        if (!classArrayCache.containsKey(cl)) {
            // The three slots match the three cache indexes. The array is created before the null
            // check, so a null result still leaves an empty array for this loader.
            WeakReference<Class<?>>[] array = new WeakReference[3];
            classArrayCache.put(cl, array);
        }

        if (result != null) {
            classArrayCache.get(cl)[cacheIndex] = new WeakReference<Class<?>>(result);
            return result;
        } else {
            throw new ClassNotFoundException("ReflectionUtility returned null class");
        }
    }

    /**
     * Uses the same lookup-then-fill scheme as getClass, keyed by the context class loader.
     * Class.getMethod finds public methods only and throws NoSuchMethodException unless the name
     * and the argument types match exactly.
     */
    private static Method getMethod(Class<?> clazz, String name, Class<?>[] methodArgs, int cacheIndex, boolean isPut) throws NoSuchMethodException {
        Map<ClassLoader, WeakReference<Method>[]> methodArrayCache;
        if (isPut) {
            methodArrayCache = putMethodArrayCache;
        } else {
            methodArrayCache = removeMethodArrayCache;
        }

        ClassLoader cl = Thread.currentThread().getContextClassLoader();

        if (methodArrayCache.containsKey(cl)) {
            if (methodArrayCache.get(cl)[cacheIndex] != null) {
                Method m = methodArrayCache.get(cl)[cacheIndex].get();
                if (m != null) return m;
            }
        }

        Method result = clazz.getMethod(name, methodArgs);
        if (!methodArrayCache.containsKey(cl)) {
            WeakReference<Method>[] array = new WeakReference[3];
            methodArrayCache.put(cl, array);
        }

        if (result != null) {
            methodArrayCache.get(cl)[cacheIndex] = new WeakReference<Method>(result);
            return result;
        } else {
            throw new NoSuchMethodException("Method " + name + " not found for class " + clazz.getName());
        }
    }

    private static <K, V> Map<K, V> createSynchronisedMap(WeakHashMap<K, V> map) {
        return Collections.synchronizedMap(map);
    }
}
