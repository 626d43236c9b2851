/*
 * Collects the node's registration data through the setters of the request interfaces, then posts
 * itself to the controller's register path with send. ControllerHttpClient's mapper serializes it
 * from the getters, so each getter names a JSON field and a null one is left out. Primitive
 * booleans are always written, false included. Setters must be called before send, because
 * serialization happens then. Arrays and the tag set are stored by reference, so they are written
 * as they stand at send time.
 */
package com.fenvetra.ee.rest.controller.request;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.rest.controller.request.spi.controller.IAppAgentControllerConfigurationRequest;

/**
 * The node's registration with the controller; it goes out as JSON, one field per getter, with
 * unset fields left out.
 */
public class AppAgentConfigurationRequest implements IAppAgentControllerConfigurationRequest {

    /**
     * ControllerHttpClient.post appends this to the controller base URL.
     */
    public static final String PATH = "/controller/register";

    private String applicationName;
    private String applicationComponentName;
    private String applicationComponentNodeName;
    private String reuseNodeName;
    /**
     * ephemeral and initialAgentRegistrationAttempt can only be turned on: their interface methods
     * set true and nothing sets them back.
     */
    private boolean ephemeral;
    private String uniqueHostInfo;
    private String nodeUniqueLocalId;
    private String installDir;
    private boolean forceAgentRegistrationConfig;
    private boolean autoResolution;
    private String agentVersion;
    private boolean initialAgentRegistrationAttempt;
    private NameValuePair[] nodeMetaInfo;
    private TagInfoSet tags;
    private String[] vmStartupOptions;
    private NameValuePair[] vmSystemProperties;
    private NameValuePair[] environmentVariables;
    /**
     * Unlike the other fields, this one is set only through this class, not through the request
     * interfaces.
     */
    private AgentType agentType;

    /**
     * The controller's answer, or null when it could not be had.
     */
    public JsonNode send(ControllerHttpClient client) {
        // Passes this object itself as the body, so its getters, not its private fields, decide
        // the JSON.
        return client.post(PATH, this);
    }

    @Override
    public void setReuseNodeName(String reuseNodeNamePrefix) {
        // The value is stored unchanged in reuseNodeName and sent under that name.
        this.reuseNodeName = reuseNodeNamePrefix;
    }

    @Override
    public void setApplicationComponentNodeName(String nodeName) {
        this.applicationComponentNodeName = nodeName;
    }

    @Override
    public void markEphemeral() {
        this.ephemeral = true;
    }

    @Override
    public void setHostIdentifyingInfo(String uniqueHostInfo, String nodeUniqueLocalId) {
        this.uniqueHostInfo = uniqueHostInfo;
        this.nodeUniqueLocalId = nodeUniqueLocalId;
    }

    @Override
    public void setInstallDir(String installDir) {
        this.installDir = installDir;
    }

    @Override
    public void setForceAgentRegistrationConfig(boolean forceAgentRegistrationConfig) {
        this.forceAgentRegistrationConfig = forceAgentRegistrationConfig;
    }

    @Override
    public void setAutoResolution(boolean autoResolution) {
        this.autoResolution = autoResolution;
    }

    @Override
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    @Override
    public void setApplicationComponentName(String componentName) {
        this.applicationComponentName = componentName;
    }

    @Override
    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    @Override
    public void setInitialAgentRegistrationAttempt() {
        // No method clears this flag, so a later attempt that should not carry it needs a fresh
        // request.
        this.initialAgentRegistrationAttempt = true;
    }

    @Override
    public void setNodeMetaInfo(NameValuePair[] nodeMetaInfo) {
        this.nodeMetaInfo = nodeMetaInfo;
    }

    @Override
    public void setTags(TagInfoSet tags) {
        this.tags = tags;
    }

    @Override
    public void setVmStartupOptions(String[] vmStartupOptions) {
        this.vmStartupOptions = vmStartupOptions;
    }

    @Override
    public void setVmSystemProperties(NameValuePair[] vmSystemProperties) {
        this.vmSystemProperties = vmSystemProperties;
    }

    @Override
    public void setEnvironmentVariables(NameValuePair[] environmentVariables) {
        this.environmentVariables = environmentVariables;
    }

    /**
     * Jackson reads these getters, so renaming one renames its JSON field.
     */
    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationComponentName() {
        return applicationComponentName;
    }

    public String getApplicationComponentNodeName() {
        return applicationComponentNodeName;
    }

    public String getReuseNodeName() {
        return reuseNodeName;
    }

    /**
     * Jackson drops the is prefix of boolean getters, so this is written as ephemeral.
     */
    public boolean isEphemeral() {
        return ephemeral;
    }

    public String getUniqueHostInfo() {
        return uniqueHostInfo;
    }

    public String getNodeUniqueLocalId() {
        return nodeUniqueLocalId;
    }

    public String getInstallDir() {
        return installDir;
    }

    public boolean isForceAgentRegistrationConfig() {
        return forceAgentRegistrationConfig;
    }

    public boolean isAutoResolution() {
        return autoResolution;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public boolean isInitialAgentRegistrationAttempt() {
        return initialAgentRegistrationAttempt;
    }

    public NameValuePair[] getNodeMetaInfo() {
        return nodeMetaInfo;
    }

    /**
     * This is written as a nested object whose only field, tags, comes from TagInfoSet.getTags.
     */
    public TagInfoSet getTags() {
        return tags;
    }

    public String[] getVmStartupOptions() {
        return vmStartupOptions;
    }

    public NameValuePair[] getVmSystemProperties() {
        return vmSystemProperties;
    }

    public NameValuePair[] getEnvironmentVariables() {
        return environmentVariables;
    }

    /**
     * Set for a proxy's node (the PHP proxy: PHP_APP_AGENT); the Java agent sends none.
     */
    public void setAgentType(AgentType agentType) {
        this.agentType = agentType;
    }

    /**
     * This is null unless setAgentType was called, and a null value is absent from the JSON.
     */
    public AgentType getAgentType() {
        return agentType;
    }
}
