package com.fenvetra.ee.agent.resolver;

/**
 * The application, tier and node names an agent registers under.
 */
public class AgentRegistrationInfo
{
    private final String applicationName;
    private final String applicationComponentName;
    private final String applicationComponentNodeName;
    /**
     * True when the names were resolved automatically rather than configured.
     */
    private final boolean autoResolution;
    /**
     * An ephemeral node is short-lived; the controller may remove it soon after it goes away.
     */
    private final boolean ephemeralNode;
    /**
     * Asks the controller to take these tier and node names even when it knows the node by others.
     */
    private final boolean forceAgentRegistrationConfig;

    public AgentRegistrationInfo(String applicationName, String applicationComponentName, String applicationComponentNodeName,
                                 boolean autoResolution) {
        this(applicationName, applicationComponentName, applicationComponentNodeName, autoResolution, false, false);
    }

    public AgentRegistrationInfo(String applicationName, String applicationComponentName, String applicationComponentNodeName,
                                 boolean autoResolution, boolean ephemeralNode, boolean forceAgentRegistrationConfig) {
        this.applicationName = applicationName;
        this.applicationComponentName = applicationComponentName;
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.autoResolution = autoResolution;
        this.ephemeralNode = ephemeralNode;
        this.forceAgentRegistrationConfig = forceAgentRegistrationConfig;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationComponentName() {
        return applicationComponentName;
    }

    public String getApplicationComponentNodeName() {
        return applicationComponentNodeName;
    }

    public boolean isAutoResolution() {
        return autoResolution;
    }

    public boolean isEphemeralNode() {
        return ephemeralNode;
    }

    public boolean isForceAgentRegistrationConfig() {
        return forceAgentRegistrationConfig;
    }
}
