/*
 * Dagger factory held as a single enum constant. Its get() builds a new
 * QuarkusRestClientReflectorUtils on every call and never caches one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import dagger.internal.Factory;

public enum QuarkusRestClientReflectorUtils_Factory implements Factory<QuarkusRestClientReflectorUtils> {
  INSTANCE;

  @Override
  public QuarkusRestClientReflectorUtils get() {
    return new QuarkusRestClientReflectorUtils();
  }

  public static Factory<QuarkusRestClientReflectorUtils> create() {
    return INSTANCE;
  }
}
