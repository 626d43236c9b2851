package com.fenvetra.ee.agent.appagent.kernel.spi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;

/**
 * The node's registration with the controller and what the controller answered.
 */
public interface IConfigurationChannel {

    /**
     * The id the controller gave this node; 0 until it has registered.
     */
    long getNodeID();

    /**
     * The id the controller gave this node's tier; 0 until it has registered.
     */
    long getComponentID();

    String getApplicationName();

    String getComponentName();

    IControllerTimeSkewHandler getSkewHandler();

    /**
     * The controller's last answer to the registration (its configuration); null before the first.
     */
    JsonNode getLastControllerAnswer();
}
