package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.system.SystemUtils;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out the agent's loggers, one per name. The threshold is read on every check, so changing
 * the setting changes running loggers.
 */
public class ADLoggerFactory {

    public static final String LOGGING_LEVEL_ENV_VARIABLE = "APPDYNAMICS_AGENT_LOGGING_LEVEL";
    public static final String LOGGING_LEVEL_PROPERTY = "appdynamics.agent.logging.level";

    private static final ADLevel DEFAULT_LEVEL = ADLevel.INFO;

    private static final ConcurrentMap<String, IADLogger> loggers = new ConcurrentHashMap<String, IADLogger>();

    public static IADLogger getLogger(String name) {
        IADLogger logger = loggers.get(name);
        if (logger == null) {
            IADLogger created = new ADLogger(name);
            logger = loggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }

    public static IADLogger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * The env variable wins over the system property; a missing or unknown value gives INFO.
     */
    static ADLevel getThreshold() {
        String value = SystemUtils.getenv(LOGGING_LEVEL_ENV_VARIABLE);
        if (value == null) {
            value = SystemUtils.getProperty(LOGGING_LEVEL_PROPERTY);
        }
        if (value == null) {
            return DEFAULT_LEVEL;
        }
        try {
            return ADLevel.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return DEFAULT_LEVEL;
        }
    }
}
