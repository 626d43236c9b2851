package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent's settings, read from env variables and system properties by its subclasses. A
 * setting that was not given is null (or the default named on its getter).
 */
public class AgentSystemProperties
{
    public static final int DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS = 60;

    protected String controllerHost;
    protected Integer controllerPort;
    protected boolean controllerSslEnabled;
    protected String accountAccessKey;
    protected String applicationName;
    protected String tierName;
    protected String nodeName;
    protected String nodeMetaInfo;
    protected String tags;
    protected boolean nodeReuseEnabled;
    protected String nodeReusePrefix;
    protected boolean ephemeralNode;
    protected boolean forceAgentRegistrationConfig;
    protected boolean containerIdEnabled = true;
    protected int registrationRefreshIntervalSeconds = DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS;
    protected int metricsIntervalSeconds = DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS;
    protected String cloudMetadataUrl;

    protected AgentSystemProperties(ILogger logger) {
    }

    public String getControllerHost() {
        return controllerHost;
    }

    /**
     * 443 with SSL, else 80, when no port is given.
     */
    public int getControllerPort() {
        if (controllerPort != null) {
            return controllerPort;
        }
        return controllerSslEnabled ? 443 : 80;
    }

    public boolean isControllerSslEnabled() {
        return controllerSslEnabled;
    }

    public String getAccountAccessKey() {
        return accountAccessKey;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getTierName() {
        return tierName;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * The user's own meta-info pairs, "name___value___name___value".
     */
    public String getNodeMetaInfo() {
        return nodeMetaInfo;
    }

    /**
     * The user's tags, "key___value_@_key___value".
     */
    public String getTags() {
        return tags;
    }

    public boolean isNodeReuseEnabled() {
        return nodeReuseEnabled;
    }

    public String getNodeReusePrefix() {
        return nodeReusePrefix;
    }

    /**
     * True unless turned off: the container id, when one is found, goes into the node meta-info.
     */
    public boolean isContainerIdEnabled() {
        return containerIdEnabled;
    }

    public int getRegistrationRefreshIntervalSeconds() {
        return registrationRefreshIntervalSeconds;
    }

    /**
     * Seconds between metric uploads; below 1 means the default.
     */
    public int getMetricsIntervalSeconds() {
        return metricsIntervalSeconds;
    }

    /**
     * Base URL of the cloud metadata service; null means no lookup.
     */
    public String getCloudMetadataUrl() {
        return cloudMetadataUrl;
    }

    public AgentRegistrationInfo getAgentRegistrationInfo() {
        return new AgentRegistrationInfo(applicationName, tierName, nodeName, false, ephemeralNode,
                forceAgentRegistrationConfig);
    }
}
