package com.fenvetra.ee.agent.util.reflect;

/**
 * A reflective lookup or call that failed. The same failure recurs on every request that meets
 * the same class, so isCached() tells callers whether it was already reported and need not be
 * logged again.
 */
public class ReflectionException extends Exception {

    private final boolean cached;

    ReflectionException(String message, Throwable cause, boolean cached) {
        super(message, cause);
        this.cached = cached;
    }

    public boolean isCached() {
        return cached;
    }
}
