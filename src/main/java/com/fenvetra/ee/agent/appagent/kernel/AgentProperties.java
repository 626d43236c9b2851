package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Which kind of agent runs in this process. The Java agent's start marks it; the PHP proxy
 * leaves it unmarked. No .NET agent runs on this code.
 */
public class AgentProperties {

    private static final AgentProperties INSTANCE = new AgentProperties();

    private volatile boolean javaAgent;

    public static AgentProperties getInstance() {
        return INSTANCE;
    }

    public void markJavaAgent() {
        javaAgent = true;
    }

    public boolean isJavaAgent() {
        return javaAgent;
    }

    public boolean isDotNet() {
        return false;
    }
}
