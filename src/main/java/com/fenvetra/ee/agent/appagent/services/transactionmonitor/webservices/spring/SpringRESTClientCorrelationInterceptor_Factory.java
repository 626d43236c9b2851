/*
 * Factory for SpringRESTClientCorrelationInterceptor. Each get() builds a new interceptor from the
 * three providers and then passes it through the members injector before returning it. The
 * transaction monitoring service is wrapped with DoubleCheck.lazy instead of being fetched, so it
 * is not created until the interceptor first calls get() on it. TxCorrelator and the configuration
 * are fetched at once.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SpringRESTClientCorrelationInterceptor_Factory implements Factory<SpringRESTClientCorrelationInterceptor> {
  private final MembersInjector<SpringRESTClientCorrelationInterceptor> springRESTClientCorrelationInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<TxCorrelator> txCorrelatorProvider;
  private final Provider<SpringRESTClientConfiguration> springRESTClientConfigurationProvider;

  public SpringRESTClientCorrelationInterceptor_Factory(MembersInjector<SpringRESTClientCorrelationInterceptor> springRESTClientCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<TxCorrelator> txCorrelatorProvider, Provider<SpringRESTClientConfiguration> springRESTClientConfigurationProvider) {  
    // These asserts run only when JVM assertions are enabled. With assertions off, a null argument
    // is stored here and surfaces as a NullPointerException in get().
    assert springRESTClientCorrelationInterceptorMembersInjector != null;
    this.springRESTClientCorrelationInterceptorMembersInjector = springRESTClientCorrelationInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert springRESTClientConfigurationProvider != null;
    this.springRESTClientConfigurationProvider = springRESTClientConfigurationProvider;
  }

  @Override
  public SpringRESTClientCorrelationInterceptor get() {  
    // Constructor injection comes first and member injection second, so any injected fields are
    // set on the fully constructed object before it is handed out.
    return MembersInjectors.injectMembers(springRESTClientCorrelationInterceptorMembersInjector, new SpringRESTClientCorrelationInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider), txCorrelatorProvider.get(), springRESTClientConfigurationProvider.get()));
  }

  /**
   * Static entry point that only wraps the four arguments in a new factory; it adds no caching of
   * its own.
   */
  public static Factory<SpringRESTClientCorrelationInterceptor> create(MembersInjector<SpringRESTClientCorrelationInterceptor> springRESTClientCorrelationInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<TxCorrelator> txCorrelatorProvider, Provider<SpringRESTClientConfiguration> springRESTClientConfigurationProvider) {  
    return new SpringRESTClientCorrelationInterceptor_Factory(springRESTClientCorrelationInterceptorMembersInjector, transactionMonitoringServiceProvider, txCorrelatorProvider, springRESTClientConfigurationProvider);
  }
}
