/*
 * Dependency-injection factory that builds QuarkusRestClientExitInterceptor from seven providers
 * and a members injector. The constructor stores each provider after asserting that it is not
 * null. get pulls one value from every provider in constructor parameter order, calls the
 * interceptor's constructor with them, and then runs the members injector on the new object.
 * create is a static shortcut to the constructor. The factory keeps no instance, so each get call
 * builds a new interceptor, and any single-instance behaviour must come from whatever caches the
 * factory's output.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusRestClientExitInterceptor_Factory implements Factory<QuarkusRestClientExitInterceptor> {
  /**
   * Applied to each new interceptor after construction, through MembersInjectors.injectMembers,
   * for any injected fields or methods beyond the constructor.
   */
  private final MembersInjector<QuarkusRestClientExitInterceptor> quarkusRestClientExitInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  /**
   * The asserts run only when the JVM has assertions enabled. Otherwise a null provider is stored
   * and shows up later as a NullPointerException in get.
   */
  public QuarkusRestClientExitInterceptor_Factory(
      MembersInjector<QuarkusRestClientExitInterceptor> quarkusRestClientExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    assert quarkusRestClientExitInterceptorMembersInjector != null;
    this.quarkusRestClientExitInterceptorMembersInjector = quarkusRestClientExitInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert quarkusRestClientReflectorUtilsProvider != null;
    this.quarkusRestClientReflectorUtilsProvider = quarkusRestClientReflectorUtilsProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  @Override
  public QuarkusRestClientExitInterceptor get() {
    // Provider values are passed by position, so their order here must match the interceptor
    // constructor's parameter list: args, ADD registration info registry, registrar, correlator,
    // scrubber, reflector utilities, Netty configuration. Reordering either list without the other
    // would pass a value of the wrong type and fail to compile only where the types differ.
    return MembersInjectors.injectMembers(
        quarkusRestClientExitInterceptorMembersInjector,
        new QuarkusRestClientExitInterceptor(
            argsProvider.get(), 
            asyncExitADDRegInfoRegistryProvider.get(), 
            asyncExitADDRegistrarProvider.get(), 
            txCorrelatorProvider.get(), 
            sensitiveDataScrubberProvider.get(), 
            quarkusRestClientReflectorUtilsProvider.get(), 
            nettyConfigurationProvider.get())
        );
  }

  /**
   * Equivalent to calling the constructor directly, except that it returns the factory typed as
   * Factory, so callers depend only on that interface.
   */
  public static Factory<QuarkusRestClientExitInterceptor> create(
      MembersInjector<QuarkusRestClientExitInterceptor> quarkusRestClientExitInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider,
      Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {  
    return new QuarkusRestClientExitInterceptor_Factory(
        quarkusRestClientExitInterceptorMembersInjector, 
        argsProvider, 
        asyncExitADDRegInfoRegistryProvider, 
        asyncExitADDRegistrarProvider, 
        txCorrelatorProvider, 
        sensitiveDataScrubberProvider, 
        quarkusRestClientReflectorUtilsProvider, 
        nettyConfigurationProvider);
  }
}
