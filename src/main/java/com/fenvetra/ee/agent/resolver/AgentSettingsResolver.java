/*
 * Fills the inherited settings fields in one run(), looking each one up through getProperty with
 * an env variable name, a system property key and a label for messages. Booleans and integers are
 * parsed with defaults, so a bad value falls back instead of failing the run; the final check sets
 * what resolutionSucceeded reports, which is false before run().
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * Reads the agent's settings, each from its env variable or else its system property.
 */
public class AgentSettingsResolver extends ADefaultResolver
{
    private boolean succeeded;

    public AgentSettingsResolver(ILogger logger) {
        super(logger);
    }

    @Override
    public String getName() {
        return "AgentSettingsResolver";
    }

    @Override
    public void run() {
        controllerHost = getProperty("APPDYNAMICS_CONTROLLER_HOST_NAME", "appdynamics.controller.hostName", "controller host");
        String port = getProperty("APPDYNAMICS_CONTROLLER_PORT", "appdynamics.controller.port", "controller port");
        // With no port setting, controllerPort stays null and getControllerPort picks 443 or 80
        // from the SSL flag.
        if (port != null) {
            // -1, the fallback for unparsable text, fails the check below just as 0 or a negative
            // port does, so "abc" or "0" is logged and skipped.
            int parsed = StringOperations.safeParseInteger(port, -1);
            if (parsed > 0) {
                controllerPort = parsed;
            } else {
                logger.warn("Ignoring controller port [" + port + "]: not a port number");
            }
        }
        controllerSslEnabled = getBoolean("APPDYNAMICS_CONTROLLER_SSL_ENABLED", "appdynamics.controller.ssl.enabled", "controller SSL", false);
        accountAccessKey = getProperty("APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", "appdynamics.agent.accountAccessKey", "account access key");
        applicationName = getProperty("APPDYNAMICS_AGENT_APPLICATION_NAME", "appdynamics.agent.applicationName", "application name");
        tierName = getProperty("APPDYNAMICS_AGENT_TIER_NAME", "appdynamics.agent.tierName", "tier name");
        nodeName = getProperty("APPDYNAMICS_AGENT_NODE_NAME", "appdynamics.agent.nodeName", "node name");
        nodeMetaInfo = getProperty("APPDYNAMICS_AGENT_NODE_META_INFO", "appdynamics.agent.nodeMetaInfo", "node meta-info");
        tags = getProperty("APPDYNAMICS_AGENT_TAGS", "appdynamics.agent.tags", "tags");
        nodeReuseEnabled = getBoolean("APPDYNAMICS_AGENT_REUSE_NODE_NAME", "appdynamics.agent.reuse.nodeName", "node reuse", false);
        nodeReusePrefix = getProperty("APPDYNAMICS_AGENT_REUSE_NODE_NAME_PREFIX", "appdynamics.agent.reuse.nodeName.prefix", "node reuse prefix");
        ephemeralNode = getBoolean("APPDYNAMICS_AGENT_EPHEMERAL_NODE", "appdynamics.agent.ephemeralNode", "ephemeral node", false);
        forceAgentRegistrationConfig = getBoolean("APPDYNAMICS_AGENT_FORCE_REGISTRATION_CONFIG",
                "appdynamics.agent.forceRegistrationConfig", "forced tier and node registration", false);
        // The only boolean here that defaults to true, matching the field's initial value.
        containerIdEnabled = getBoolean("APPDYNAMICS_CONTAINER_ID_ENABLED", "appdynamics.container.id.enabled", "container id", true);
        int interval = StringOperations.safeParseInteger(getProperty("APPDYNAMICS_AGENT_REGISTRATION_REFRESH_INTERVAL",
                "appdynamics.agent.registration.refresh.interval", "registration refresh interval (s)"), DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS);
        // Text that does not parse gives 60 through the parse default; a parsed value of zero or
        // less, e.g. "0" or "-10", is replaced by 60 here too.
        registrationRefreshIntervalSeconds = interval > 0 ? interval : DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS;
        // Only unparsable text falls back to 60 here; a parsed 0 or negative value is stored as
        // is, and the getter's rule that below 1 means the default covers it.
        metricsIntervalSeconds = StringOperations.safeParseInteger(getProperty("APPDYNAMICS_AGENT_METRICS_INTERVAL",
                "appdynamics.agent.metrics.interval", "metrics upload interval (s)"), DEFAULT_REGISTRATION_REFRESH_INTERVAL_SECONDS);
        cloudMetadataUrl = getProperty("APPDYNAMICS_CLOUD_METADATA_URL", "appdynamics.cloud.metadata.url", "cloud metadata URL");

        // The port, access key and node name are not checked: the port has a default and the node
        // name may stay null. An empty host, application or tier fails the run however good the
        // other settings are.
        succeeded = StringOperations.isNotEmpty(controllerHost) && StringOperations.isNotEmpty(applicationName)
                && StringOperations.isNotEmpty(tierName);
        if (!succeeded) {
            logger.error(getName() + ": the controller host, application name and tier name must all be set");
        }
    }

    private boolean getBoolean(String envVariableName, String sysPropertyKey, String propertyName, boolean defaultValue) {
        return StringOperations.safeParseBoolean(getProperty(envVariableName, sysPropertyKey, propertyName), defaultValue);
    }

    @Override
    public boolean resolveAsync() {
        return false;
    }

    /**
     * True when run() found the controller host, the application name and the tier name.
     */
    @Override
    public boolean resolutionSucceeded() {
        return succeeded;
    }
}
