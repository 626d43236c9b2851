package com.fenvetra.ee.agent.appagent.kernel.spi;

/**
 * Hands the controller's node properties to the @NodeProperty methods of registered listeners.
 */
public interface IConfigManager {

    /**
     * Calls each @NodeProperty method of the listener at once with its default value, then again
     * whenever the controller gives that property a new or changed value.
     */
    void registerConfigPropertyChangeListener(Object listener);

    IConfigurationChannel getIConfigChannel();
}
