/*
 * Dagger factory for QuarkusRestClientExitEndInterceptor. It holds one members injector and five
 * providers, and get() builds the interceptor from the five provided values in constructor order,
 * then runs the members injector on it. No instance is cached here, so any single-instance scoping
 * is up to the component that wraps this factory. create() is a static shorthand for the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusRestClientExitEndInterceptor_Factory implements Factory<QuarkusRestClientExitEndInterceptor> {
  /**
   * Applied after construction, so injected fields or methods are set only once the constructor
   * has run.
   */
  private final MembersInjector<QuarkusRestClientExitEndInterceptor> quarkusRestClientExitEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  /**
   * The name differs from its type, QuarkusRestClientReflectorUtils, but it supplies that type as
   * the constructor's last argument.
   */
  private final Provider<QuarkusRestClientReflectorUtils> quarkusResteasyRestClientReflectorUtilsProvider;

  public QuarkusRestClientExitEndInterceptor_Factory(MembersInjector<QuarkusRestClientExitEndInterceptor> quarkusRestClientExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<QuarkusRestClientReflectorUtils> quarkusResteasyRestClientReflectorUtilsProvider) {
    // Each assert checks for null only when assertions are enabled; otherwise a null is stored and
    // fails later, when get() dereferences it.
    assert quarkusRestClientExitEndInterceptorMembersInjector != null;
    this.quarkusRestClientExitEndInterceptorMembersInjector = quarkusRestClientExitEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert quarkusResteasyRestClientReflectorUtilsProvider != null;
    this.quarkusResteasyRestClientReflectorUtilsProvider = quarkusResteasyRestClientReflectorUtilsProvider;
  }

  @java.lang.Override 
  public QuarkusRestClientExitEndInterceptor get() {
    // Provider order matches the interceptor constructor: args, registrar, scrubber, registry,
    // reflector utils. The interceptor uses the registry only during construction, to fetch the
    // ADD registration info.
    return MembersInjectors.injectMembers(quarkusRestClientExitEndInterceptorMembersInjector, new QuarkusRestClientExitEndInterceptor(argsProvider.get(), exitADDRegistrarProvider.get(), sensitiveDataScrubberProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), quarkusResteasyRestClientReflectorUtilsProvider.get()));
  }

  /**
   * Returns a new factory over the same injector and providers.
   */
  public static Factory<QuarkusRestClientExitEndInterceptor> create(MembersInjector<QuarkusRestClientExitEndInterceptor> quarkusRestClientExitEndInterceptorMembersInjector, Provider<AFTEPConstructorArgs> argsProvider, Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider, Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, Provider<QuarkusRestClientReflectorUtils> quarkusResteasyRestClientReflectorUtilsProvider) {
    return new QuarkusRestClientExitEndInterceptor_Factory(quarkusRestClientExitEndInterceptorMembersInjector, argsProvider, exitADDRegistrarProvider, sensitiveDataScrubberProvider, asyncExitADDRegInfoRegistryProvider, quarkusResteasyRestClientReflectorUtilsProvider);
  }
}
