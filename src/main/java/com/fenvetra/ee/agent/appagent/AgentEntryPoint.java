package com.fenvetra.ee.agent.appagent;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.resolver.AgentSettingsResolver;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.instrument.Instrumentation;

/**
 * The agent's start: the JVM calls premain when the agent is attached with -javaagent.
 */
public class AgentEntryPoint {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.AgentEntryPoint");

    private static volatile boolean log4j1FactoryPropertySet;

    /**
     * Reads the settings and starts the agent's life cycle. Nothing the agent does here may stop
     * the application: any failure is logged and the application runs on without the agent.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        try {
            AgentProperties.getInstance().markJavaAgent();
            AgentSettingsResolver settings = new AgentSettingsResolver(logger);
            settings.run();
            if (!settings.resolutionSucceeded()) {
                logger.error("The agent is not started: its settings are incomplete");
                return;
            }
            LifeCycleManager.start(settings, instrumentation);
            logger.info("Agent " + getJavaAgentVersion() + " started");
        } catch (Throwable t) {
            logger.error("The agent failed to start; the application runs without it", t);
        }
    }

    /**
     * The version in the agent jar's manifest; null when the classes are not loaded from the jar.
     */
    public static String getJavaAgentVersion() {
        Package agentPackage = AgentEntryPoint.class.getPackage();
        return agentPackage == null ? null : agentPackage.getImplementationVersion();
    }

    /**
     * Set while the commons-logging factory property points at the agent's own factory, so the
     * agent knows that the property it sees is its own and not the application's.
     */
    public static void log4j1FactoryPropertySet(boolean set) {
        log4j1FactoryPropertySet = set;
    }
}
