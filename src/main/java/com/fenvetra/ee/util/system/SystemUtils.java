package com.fenvetra.ee.util.system;

import com.fenvetra.ee.util.logging.ILogger;

public class SystemUtils {

    public static String getenv(String name) {
        return System.getenv(name);
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    /**
     * This JVM's process id, or null (logged) when it can't be had.
     */
    public static String getVMPID(ILogger logger) {
        try {
            return String.valueOf(ProcessHandle.current().pid());
        } catch (Throwable t) {
            logger.warn("Unable to get the process id of this JVM", t);
            return null;
        }
    }
}
