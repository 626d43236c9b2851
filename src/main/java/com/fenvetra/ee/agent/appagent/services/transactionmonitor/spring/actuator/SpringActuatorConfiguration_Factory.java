/*
 * Builds SpringActuatorConfiguration instances for Dagger. Each get call takes a config manager
 * from the provider and passes it to the constructor, so every call makes a new instance that
 * registers itself as a listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringActuatorConfiguration_Factory implements Factory<SpringActuatorConfiguration> {

    private final Provider<IConfigManager> configManagerProvider;

    public SpringActuatorConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {
        // This check runs only when assertions are enabled.
        assert configManagerProvider != null;
        this.configManagerProvider = configManagerProvider;
    }

    @Override
    public SpringActuatorConfiguration get() {
        return new SpringActuatorConfiguration(configManagerProvider.get());
    }

    public static Factory<SpringActuatorConfiguration> create(Provider<IConfigManager> configManagerProvider) {
        return new SpringActuatorConfiguration_Factory(configManagerProvider);
    }
}
