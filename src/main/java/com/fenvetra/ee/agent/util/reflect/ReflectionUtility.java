package com.fenvetra.ee.agent.util.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads and calls members of application objects whose classes the agent cannot link against.
 * Members found are cached per class (a ClassValue, so an unloaded class takes its entries with
 * it); failures are reported once each through ReflectionException.isCached().
 */
public class ReflectionUtility {

    private static final Class<?>[] NO_TYPES = new Class<?>[0];
    private static final Object[] NO_ARGS = new Object[0];

    private static final Map<String, Class<?>> PRIMITIVES = Map.of(
            "boolean", boolean.class, "byte", byte.class, "char", char.class, "short", short.class,
            "int", int.class, "long", long.class, "float", float.class, "double", double.class,
            "void", void.class);

    private static final Set<String> reportedFailures = ConcurrentHashMap.newKeySet();

    private static final ClassValue<Map<String, AccessibleObject>> members = new ClassValue<Map<String, AccessibleObject>>() {
        @Override
        protected Map<String, AccessibleObject> computeValue(Class<?> type) {
            return new ConcurrentHashMap<String, AccessibleObject>();
        }
    };

    /**
     * Also takes the names ASM and Class.getName give primitives ("int") and arrays
     * ("java.lang.String[]").
     */
    public static Class<?> classForName(String name, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
        Class<?> primitive = PRIMITIVES.get(name);
        if (primitive != null) {
            return primitive;
        }
        if (name.endsWith("[]")) {
            return classForName(name.substring(0, name.length() - 2), initialize, loader).arrayType();
        }
        return Class.forName(name, initialize, loader);
    }

    public static Object invokeMethod(Object target, String methodName) throws ReflectionException {
        return invokeMethod(target, methodName, NO_TYPES);
    }

    public static Object invokeMethod(Object target, String methodName, Class<?>[] paramTypes, Object... args) throws ReflectionException {
        if (target == null) {
            throw failure("Cannot call " + methodName + " on null", null);
        }
        Method method = findMethod(target.getClass(), methodName, paramTypes);
        if (method == null) {
            throw failure("No method " + methodName + Arrays.toString(paramTypes) + " in " + target.getClass().getName(), null);
        }
        return invoke(method, target, args);
    }

    /**
     * Calls getX(), isX() or x(), the first the object's class has.
     */
    public static Object invokeSimpleGetter(Object target, String name) throws ReflectionException {
        if (target == null) {
            throw failure("Cannot read " + name + " of null", null);
        }
        Method getter = findGetter(target.getClass(), name);
        if (getter == null) {
            throw failure("No getter for " + name + " in " + target.getClass().getName(), null);
        }
        return invoke(getter, target, NO_ARGS);
    }

    /**
     * Walks a dotted path such as "a.b()": a step "x()" calls that method, a step "x" calls the
     * getter (as invokeSimpleGetter) or else reads the field x. A missing member, a null on the
     * way or a failing call gives null.
     */
    public static Object invokeSimpleGetterRecursiveWithString(Object target, String path) {
        Object current = target;
        for (String step : path.split("\\.")) {
            if (current == null) {
                return null;
            }
            try {
                if (step.endsWith("()")) {
                    current = invokeMethod(current, step.substring(0, step.length() - 2));
                } else {
                    Method getter = findGetter(current.getClass(), step);
                    current = getter != null ? invoke(getter, current, NO_ARGS) : getField(current, step, true);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return current;
    }

    /**
     * Reads a field declared by the object's own class.
     */
    public static Object getField(Object target, String fieldName) throws ReflectionException {
        return getField(target, fieldName, false);
    }

    /**
     * With searchSuperclasses, a field declared by any superclass is found too.
     */
    public static Object getField(Object target, String fieldName, boolean searchSuperclasses) throws ReflectionException {
        if (target == null) {
            throw failure("Cannot read field " + fieldName + " of null", null);
        }
        Field field = findField(target.getClass(), fieldName, searchSuperclasses);
        if (field == null) {
            throw failure("No field " + fieldName + " in " + target.getClass().getName(), null);
        }
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw failure("Cannot read field " + fieldName + " in " + target.getClass().getName(), e);
        }
    }

    public static Object newInstance(Class<?> type, Class<?>[] paramTypes, Object[] args) throws ReflectionException {
        String key = "c:" + Arrays.toString(paramTypes);
        Map<String, AccessibleObject> cache = members.get(type);
        Constructor<?> constructor = (Constructor<?>) cache.get(key);
        try {
            if (constructor == null) {
                constructor = type.getConstructor(paramTypes);
                cache.put(key, constructor);
            }
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw failure("Constructor of " + type.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw failure("Cannot create " + type.getName() + Arrays.toString(paramTypes), e);
        }
    }

    /**
     * A public method, inherited ones included, or else one declared by the class or a superclass.
     */
    public static Method getMethodFromClass(Class<?> type, String methodName, Class<?>[] paramTypes) throws ReflectionException {
        Method method = findMethod(type, methodName, paramTypes);
        if (method == null) {
            throw failure("No method " + methodName + Arrays.toString(paramTypes) + " in " + type.getName(), null);
        }
        return method;
    }

    public static String getClassName(Object object) {
        return object.getClass().getName();
    }

    /**
     * True when the class, a superclass, or any interface they extend is the named interface.
     */
    public static boolean declaresInterfaceRecursively(Class<?> type, String interfaceName) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Class<?> implemented : c.getInterfaces()) {
                if (implemented.getName().equals(interfaceName) || declaresInterfaceRecursively(implemented, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The name of the first annotation from annotationNames on the method or, as JAX-RS inherits
     * them, on a method it overrides or implements. Null when there is none.
     */
    public static String getAppliedAnnotationForJaxRsMethodWithDeepSearch(Method method, Set<String> annotationNames) throws ReflectionException {
        try {
            for (Method candidate : withOverridden(method)) {
                for (Annotation annotation : candidate.getAnnotations()) {
                    if (annotationNames.contains(annotation.annotationType().getName())) {
                        return annotation.annotationType().getName();
                    }
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw failure("Cannot read annotations of " + method, e);
        }
    }

    /**
     * The element of the named annotation found on the method or a method it overrides or
     * implements; null when none carries it.
     */
    public static Object getAnnotationElementForMethodWithDeepSearch(Method method, String annotationName, String elementName) throws ReflectionException {
        try {
            for (Method candidate : withOverridden(method)) {
                Annotation annotation = findAnnotation(candidate.getAnnotations(), annotationName);
                if (annotation != null) {
                    return annotationElement(annotation, elementName);
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw failure("Cannot read annotation " + annotationName + " of " + method, e);
        }
    }

    /**
     * The element of the named annotation found on the class, a superclass or an interface; null
     * when none carries it.
     */
    public static Object getAnnotationElementForClassWithDeepSearch(Class<?> type, String annotationName, String elementName) throws ReflectionException {
        if (type == null) {
            return null;
        }
        try {
            Annotation annotation = findAnnotation(type.getAnnotations(), annotationName);
            if (annotation != null) {
                return annotationElement(annotation, elementName);
            }
        } catch (RuntimeException e) {
            throw failure("Cannot read annotation " + annotationName + " of " + type.getName(), e);
        }
        Object element = getAnnotationElementForClassWithDeepSearch(type.getSuperclass(), annotationName, elementName);
        for (Class<?> implemented : type.getInterfaces()) {
            if (element != null) {
                break;
            }
            element = getAnnotationElementForClassWithDeepSearch(implemented, annotationName, elementName);
        }
        return element;
    }

    private static Annotation findAnnotation(Annotation[] annotations, String annotationName) {
        for (Annotation annotation : annotations) {
            if (annotation.annotationType().getName().equals(annotationName)) {
                return annotation;
            }
        }
        return null;
    }

    private static Object annotationElement(Annotation annotation, String elementName) throws ReflectionException {
        try {
            return annotation.annotationType().getMethod(elementName).invoke(annotation);
        } catch (ReflectiveOperationException e) {
            throw failure("No element " + elementName + " in " + annotation.annotationType().getName(), e);
        }
    }

    /**
     * The method, then the methods of the same signature in its class's supertypes.
     */
    private static List<Method> withOverridden(Method method) {
        List<Method> result = new ArrayList<Method>();
        result.add(method);
        addOverridden(method.getDeclaringClass(), method, result);
        return result;
    }

    private static void addOverridden(Class<?> type, Method method, List<Method> result) {
        List<Class<?>> parents = new ArrayList<Class<?>>();
        if (type.getSuperclass() != null) {
            parents.add(type.getSuperclass());
        }
        parents.addAll(Arrays.asList(type.getInterfaces()));
        for (Class<?> parent : parents) {
            try {
                result.add(parent.getDeclaredMethod(method.getName(), method.getParameterTypes()));
            } catch (NoSuchMethodException e) {
                // not declared here, its own supertypes may
            }
            addOverridden(parent, method, result);
        }
    }

    private static Object invoke(Method method, Object target, Object[] args) throws ReflectionException {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw failure("Call of " + method.getDeclaringClass().getName() + "." + method.getName() + " failed", e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw failure("Cannot call " + method.getDeclaringClass().getName() + "." + method.getName(), e);
        }
    }

    private static Method findGetter(Class<?> type, String name) {
        String key = "g:" + name;
        Map<String, AccessibleObject> cache = members.get(type);
        Method getter = (Method) cache.get(key);
        if (getter == null) {
            String capitalized = Character.toUpperCase(name.charAt(0)) + name.substring(1);
            getter = findMethod(type, "get" + capitalized, NO_TYPES);
            if (getter == null) {
                getter = findMethod(type, "is" + capitalized, NO_TYPES);
            }
            if (getter == null) {
                getter = findMethod(type, name, NO_TYPES);
            }
            if (getter != null) {
                cache.put(key, getter);
            }
        }
        return getter;
    }

    /**
     * Public methods first, inherited ones included, then methods the class or a superclass
     * declares. The method is made accessible where the module system allows it, so that a public
     * method of a non-public class can be called.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>[] paramTypes) {
        String key = "m:" + name + Arrays.toString(paramTypes);
        Map<String, AccessibleObject> cache = members.get(type);
        Method method = (Method) cache.get(key);
        if (method != null) {
            return method;
        }
        try {
            method = type.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = type; c != null && method == null; c = c.getSuperclass()) {
                try {
                    method = c.getDeclaredMethod(name, paramTypes);
                } catch (NoSuchMethodException notHere) {
                    // look in the superclass
                }
            }
        }
        if (method != null) {
            method.trySetAccessible();
            cache.put(key, method);
        }
        return method;
    }

    private static Field findField(Class<?> type, String name, boolean searchSuperclasses) {
        String key = "f:" + name + ":" + searchSuperclasses;
        Map<String, AccessibleObject> cache = members.get(type);
        Field field = (Field) cache.get(key);
        if (field != null) {
            return field;
        }
        for (Class<?> c = type; c != null && field == null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                field = c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass, if asked to
            }
        }
        if (field != null) {
            field.trySetAccessible();
            cache.put(key, field);
        }
        return field;
    }

    /**
     * Messages name only classes and members, never values, so one kind of failure gives one
     * message and is marked cached from its second occurrence on.
     */
    private static ReflectionException failure(String message, Throwable cause) {
        String key = cause == null ? message : message + " " + cause.getClass().getName();
        return new ReflectionException(message, cause, !reportedFailures.add(key));
    }
}
