/*
 * Dependency-injection factory for QuarkusRestClientExitStartInterceptor. The constructor asserts
 * and stores a members injector and two providers. get builds a new interceptor from the reflector
 * utilities and constructor-args providers and then runs the members injector on it. create wraps
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusRestClientExitStartInterceptor_Factory implements Factory<QuarkusRestClientExitStartInterceptor> {
  private final MembersInjector<QuarkusRestClientExitStartInterceptor> quarkusRestClientExitStartInterceptorMembersInjector;

  private final Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * The null checks are asserts, so they take effect only when assertions are enabled at JVM
   * start.
   */
  public QuarkusRestClientExitStartInterceptor_Factory(
      MembersInjector<QuarkusRestClientExitStartInterceptor> quarkusRestClientExitStartInterceptorMembersInjector,
      Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    assert quarkusRestClientExitStartInterceptorMembersInjector != null;
    this.quarkusRestClientExitStartInterceptorMembersInjector = quarkusRestClientExitStartInterceptorMembersInjector;
    assert quarkusRestClientReflectorUtilsProvider != null;
    this.quarkusRestClientReflectorUtilsProvider = quarkusRestClientReflectorUtilsProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public QuarkusRestClientExitStartInterceptor get() {
    // Each call creates a new interceptor. The arguments follow the constructor's order, reflector
    // utilities first and args second, and the members injector runs on the object before it is
    // returned.
    return MembersInjectors.injectMembers(
        quarkusRestClientExitStartInterceptorMembersInjector, 
        new QuarkusRestClientExitStartInterceptor(
            quarkusRestClientReflectorUtilsProvider.get(), 
            argsProvider.get()));
  }

  /**
   * Static shortcut that returns the same factory the constructor would build.
   */
  public static Factory<QuarkusRestClientExitStartInterceptor> create(
      MembersInjector<QuarkusRestClientExitStartInterceptor> quarkusRestClientExitStartInterceptorMembersInjector,
      Provider<QuarkusRestClientReflectorUtils> quarkusRestClientReflectorUtilsProvider,
      Provider<ATEPConstructorArgs> argsProvider) {  
    return new QuarkusRestClientExitStartInterceptor_Factory(
        quarkusRestClientExitStartInterceptorMembersInjector, 
        quarkusRestClientReflectorUtilsProvider, 
        argsProvider);
  }
}
