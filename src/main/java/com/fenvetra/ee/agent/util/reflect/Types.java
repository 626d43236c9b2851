/*
 * Fixed parameter-type arrays that callers can share across reflective method lookups.
 */
package com.fenvetra.ee.agent.util.reflect;

/**
 * Parameter type arrays for ReflectionUtility.invokeMethod.
 */
public class Types {

    public static final Class<?>[] STRING_CLASS_ARRAY = {String.class};
    public static final Class<?>[] STRING_STRING_CLASS_ARRAY = {String.class, String.class};
    /**
     * Order matters: this matches m(String, Object) only.
     */
    public static final Class<?>[] STRING_OBJECT_CLASS_ARRAY = {String.class, Object.class};
}
