package com.fenvetra.ee.agent.appagent;

/**
 * The agent's start: the JVM calls premain when the agent is attached with -javaagent.
 */
public class AgentEntryPoint {

    private static volatile boolean log4j1FactoryPropertySet;

    /**
     * Set while the commons-logging factory property points at the agent's own factory, so the
     * agent knows that the property it sees is its own and not the application's.
     */
    public static void log4j1FactoryPropertySet(boolean set) {
        log4j1FactoryPropertySet = set;
    }
}
