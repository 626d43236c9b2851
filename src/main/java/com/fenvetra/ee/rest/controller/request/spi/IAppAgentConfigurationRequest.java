/*
 * Lists the setters a registration request takes, so code that fills one works with any
 * implementation. Each implementation decides how it stores and sends the values.
 */
package com.fenvetra.ee.rest.controller.request.spi;

import com.fenvetra.ee.controller.api.dto.NameValuePair;

/**
 * The node's registration with the controller, as ConfigurationChannelRequestDecorator fills it.
 */
public interface IAppAgentConfigurationRequest {

    void setReuseNodeName(String reuseNodeNamePrefix);

    void setApplicationComponentNodeName(String nodeName);

    /**
     * Takes no argument, so through this interface a node can be marked ephemeral but never
     * unmarked.
     */
    void markEphemeral();

    /**
     * The host info and the local id always arrive together in one call.
     */
    void setHostIdentifyingInfo(String uniqueHostInfo, String nodeUniqueLocalId);

    void setInstallDir(String installDir);

    void setForceAgentRegistrationConfig(boolean forceAgentRegistrationConfig);

    void setAutoResolution(boolean autoResolution);

    void setApplicationName(String applicationName);

    void setApplicationComponentName(String componentName);

    void setAgentVersion(String agentVersion);

    /**
     * Marks the request that carries the VM's options, properties, environment and meta-info.
     */
    void setInitialAgentRegistrationAttempt();

    void setNodeMetaInfo(NameValuePair[] nodeMetaInfo);

    void setVmStartupOptions(String[] vmStartupOptions);

    void setVmSystemProperties(NameValuePair[] vmSystemProperties);

    void setEnvironmentVariables(NameValuePair[] environmentVariables);
}
