/*
 * Builds OpenAIExitInterceptor instances for Dagger. get() takes a scrubber, a metrics reporter
 * and a metrics configuration from the three providers and passes them to the constructor. It then
 * runs the members injector on the new object before returning it. create() is a static shorthand
 * for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class OpenAIExitInterceptor_Factory implements Factory<OpenAIExitInterceptor> {
  /**
   * Fills injected fields and methods after construction, so those members are set only once get()
   * has run the constructor.
   */
  private final MembersInjector<OpenAIExitInterceptor> openAIExitInterceptorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider;

  private final Provider<OpenAIMetricsConfiguration> openAIMetricsConfigurationProvider;

  public OpenAIExitInterceptor_Factory(MembersInjector<OpenAIExitInterceptor> openAIExitInterceptorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider, Provider<OpenAIMetricsConfiguration> openAIMetricsConfigurationProvider) {
    // These asserts run only when assertions are enabled; otherwise a null provider is stored and
    // shows up as a NullPointerException on the first get().
    assert openAIExitInterceptorMembersInjector != null;
    this.openAIExitInterceptorMembersInjector = openAIExitInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert openAIMetricsReporterProvider != null;
    this.openAIMetricsReporterProvider = openAIMetricsReporterProvider;
    assert openAIMetricsConfigurationProvider != null;
    this.openAIMetricsConfigurationProvider = openAIMetricsConfigurationProvider;
  }

  @java.lang.Override 
  public OpenAIExitInterceptor get() {
    // Each call asks every provider again and builds a new interceptor, fetching arguments in
    // constructor order: scrubber, reporter, configuration.
    return MembersInjectors.injectMembers(openAIExitInterceptorMembersInjector, new OpenAIExitInterceptor(sensitiveDataScrubberProvider.get(), openAIMetricsReporterProvider.get(), openAIMetricsConfigurationProvider.get()));
  }

  public static Factory<OpenAIExitInterceptor> create(MembersInjector<OpenAIExitInterceptor> openAIExitInterceptorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<OpenAIMetricsReporter> openAIMetricsReporterProvider, Provider<OpenAIMetricsConfiguration> openAIMetricsConfigurationProvider) {
    return new OpenAIExitInterceptor_Factory(openAIExitInterceptorMembersInjector, sensitiveDataScrubberProvider, openAIMetricsReporterProvider, openAIMetricsConfigurationProvider);
  }
}
