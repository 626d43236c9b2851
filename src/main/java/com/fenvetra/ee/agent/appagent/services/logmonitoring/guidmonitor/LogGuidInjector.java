package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

/**
 * How to reach one logging library's MDC: its class, the static put and remove methods with their
 * parameter types, and the slot of EnrichedLogGuidInjectionReflector's caches it uses.
 */
public class LogGuidInjector {

    private final String className;
    private final String putMethod;
    private final Class[] putArgs;
    private final String removeMethod;
    private final Class[] removeArgs;
    private final int cacheIndex;

    public LogGuidInjector(String className, String putMethod, Class[] putArgs, String removeMethod,
                           Class[] removeArgs, int cacheIndex) {
        this.className = className;
        this.putMethod = putMethod;
        this.putArgs = putArgs;
        this.removeMethod = removeMethod;
        this.removeArgs = removeArgs;
        this.cacheIndex = cacheIndex;
    }

    public String getClassName() {
        return className;
    }

    public String getPutMethod() {
        return putMethod;
    }

    public Class[] getPutArgs() {
        return putArgs;
    }

    public String getRemoveMethod() {
        return removeMethod;
    }

    public Class[] getRemoveArgs() {
        return removeArgs;
    }

    public int getCacheIndex() {
        return cacheIndex;
    }
}
