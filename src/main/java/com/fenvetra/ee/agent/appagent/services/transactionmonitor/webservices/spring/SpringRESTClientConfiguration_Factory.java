/*
 * Factory that builds a new SpringRESTClientConfiguration on each get() call, taking the
 * IConfigManager from its provider at that moment; the factory itself keeps no instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringRESTClientConfiguration_Factory implements Factory<SpringRESTClientConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  public SpringRESTClientConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This check runs only when JVM assertions are enabled; otherwise a null provider fails later,
    // in get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public SpringRESTClientConfiguration get() {  
    return new SpringRESTClientConfiguration(configManagerProvider.get());
  }

  public static Factory<SpringRESTClientConfiguration> create(Provider<IConfigManager> configManagerProvider) {  
    return new SpringRESTClientConfiguration_Factory(configManagerProvider);
  }
}
