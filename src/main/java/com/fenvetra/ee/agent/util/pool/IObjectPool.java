package com.fenvetra.ee.agent.util.pool;

/**
 * Reusable instances, one kept per class.
 */
public interface IObjectPool {

    /**
     * The kept instance of the class, or a new one made with its no-argument constructor.
     */
    Object getInstance(Class type);

    /**
     * Keeps the instance for the next getInstance of its class.
     */
    void release(Object instance);
}
