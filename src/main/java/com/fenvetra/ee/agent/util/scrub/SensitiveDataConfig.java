package com.fenvetra.ee.agent.util.scrub;

/**
 * The kinds of data the agent scrubs before it leaves the JVM.
 */
public class SensitiveDataConfig {

    public enum Type {
        SYSTEM_PROPERTIES,
        ENVIRONMENT_VARIABLES
    }
}
