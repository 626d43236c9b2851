/*
 * Dependency-injection factory for QuarkusRestClientMarkerInterceptor, whose only constructor
 * dependency is NettyConfiguration. get builds a new interceptor from configurationProvider on
 * every call and then runs the members injector on it. create is a static wrapper for the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class QuarkusRestClientMarkerInterceptor_Factory
    implements Factory<QuarkusRestClientMarkerInterceptor> {
  private final MembersInjector<QuarkusRestClientMarkerInterceptor>
          quarkusRestClientMarkerInterceptorMembersInjector;

  /**
   * Supplies the NettyConfiguration that is passed to the interceptor constructor.
   */
  private final Provider<NettyConfiguration> configurationProvider;

  /**
   * Both arguments are checked with assert, which does nothing unless assertions are enabled.
   */
  public QuarkusRestClientMarkerInterceptor_Factory(
      MembersInjector<QuarkusRestClientMarkerInterceptor>
              quarkusRestClientMarkerInterceptorMembersInjector,
      Provider<NettyConfiguration> configurationProvider) {
    assert quarkusRestClientMarkerInterceptorMembersInjector != null;
    this.quarkusRestClientMarkerInterceptorMembersInjector =
            quarkusRestClientMarkerInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public QuarkusRestClientMarkerInterceptor get() {
    // Nothing is cached here: each call constructs a new interceptor and returns it after member
    // injection.
    return MembersInjectors.injectMembers(
        quarkusRestClientMarkerInterceptorMembersInjector,
        new QuarkusRestClientMarkerInterceptor(configurationProvider.get()));
  }

  public static Factory<QuarkusRestClientMarkerInterceptor> create(
      MembersInjector<QuarkusRestClientMarkerInterceptor>
              quarkusRestClientMarkerInterceptorMembersInjector,
      Provider<NettyConfiguration> configurationProvider) {
    return new QuarkusRestClientMarkerInterceptor_Factory(
        quarkusRestClientMarkerInterceptorMembersInjector,
        configurationProvider);
  }
}
