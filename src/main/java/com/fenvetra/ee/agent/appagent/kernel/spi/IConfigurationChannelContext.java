package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * The state of the channel that a registration request depends on.
 */
public interface IConfigurationChannelContext {

    /**
     * True until the controller has accepted the node: only then does the request carry the VM's
     * options, properties, environment, meta-info and tags.
     */
    boolean isInitialAgentRegistrationAttempt();
}
