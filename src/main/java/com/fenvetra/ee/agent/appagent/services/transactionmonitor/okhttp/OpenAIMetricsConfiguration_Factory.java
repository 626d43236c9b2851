/*
 * Dagger factory for OpenAIMetricsConfiguration. get() builds a new instance from the config
 * manager and reporter providers with no members-injection step, and create() wraps the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OpenAIMetricsConfiguration_Factory implements Factory<OpenAIMetricsConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider;

  public OpenAIMetricsConfiguration_Factory(Provider<IConfigManager> configManagerProvider, Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider) {
    // Checked only with assertions enabled; otherwise a null provider fails on the first get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert openAIMetricsReporterProvider != null;
    this.openAIMetricsReporterProvider = openAIMetricsReporterProvider;
  }

  @java.lang.Override 
  public OpenAIMetricsConfiguration get() {
    // Builds a new object on every call, and that constructor registers itself with the config
    // manager, so each call registers another listener.
    return new OpenAIMetricsConfiguration(configManagerProvider.get(), openAIMetricsReporterProvider.get());
  }

  public static Factory<OpenAIMetricsConfiguration> create(Provider<IConfigManager> configManagerProvider, Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider) {
    return new OpenAIMetricsConfiguration_Factory(configManagerProvider, openAIMetricsReporterProvider);
  }
}
