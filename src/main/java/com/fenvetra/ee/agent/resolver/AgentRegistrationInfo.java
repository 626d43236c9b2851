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

    public AgentRegistrationInfo(String applicationName, String applicationComponentName, String applicationComponentNodeName,
                                 boolean autoResolution) {
        this.applicationName = applicationName;
        this.applicationComponentName = applicationComponentName;
        this.applicationComponentNodeName = applicationComponentNodeName;
        this.autoResolution = autoResolution;
    }
}
