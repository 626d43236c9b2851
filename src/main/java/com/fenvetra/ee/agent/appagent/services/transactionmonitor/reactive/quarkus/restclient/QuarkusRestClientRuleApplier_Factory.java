/*
 * Dagger factory for QuarkusRestClientRuleApplier. It holds providers for the BCI engine and the
 * config manager, and resolves both only when get() is called.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class QuarkusRestClientRuleApplier_Factory implements Factory<QuarkusRestClientRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<IConfigManager> configManagerProvider;

  public QuarkusRestClientRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    // These null checks run only when Java assertions are enabled with -ea. Otherwise a null
    // provider fails later, inside get().
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public QuarkusRestClientRuleApplier get() {
    // Each call builds a new applier. Because of that, each call also builds a new rule set and
    // registers one more listener with the config manager. The factory itself does not cache
    // anything.
    return new QuarkusRestClientRuleApplier(bciEngineProvider.get(), configManagerProvider.get());
  }

  /**
   * Static entry point that wraps the two providers in a new factory instance.
   */
  public static Factory<QuarkusRestClientRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider) {
    return new QuarkusRestClientRuleApplier_Factory(bciEngineProvider, configManagerProvider);
  }
}
