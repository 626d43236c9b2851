/*
 * Reads the JVM's options, system properties and environment into plain arrays and HashMaps.
 */
package com.fenvetra.ee.agent.util;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * What the agent reports about its JVM. Each call returns a fresh copy that callers may change.
 */
public class AgentSystemInfo {

    public static String[] getVMArgs() {
        // Only JVM options such as -X and -D flags, not the main class or program arguments.
        List<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        return args.toArray(new String[0]);
    }

    public static Map<String, String> getVMSystemProperties() {
        Map<String, String> result = new HashMap<String, String>();
        Properties properties = System.getProperties();
        // stringPropertyNames skips entries whose key or value is not a String, so they never
        // reach the result.
        for (String name : properties.stringPropertyNames()) {
            result.put(name, properties.getProperty(name));
        }
        return result;
    }

    public static Map<String, String> getEnvironmentVariables() {
        return new HashMap<String, String>(System.getenv());
    }
}
