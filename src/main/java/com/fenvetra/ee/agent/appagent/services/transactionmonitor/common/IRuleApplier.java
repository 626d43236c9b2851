package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Owns a framework's rule set: binds the interceptors its rules name, then applies or unapplies it.
 */
public interface IRuleApplier {

    void bindInterceptors();

    void apply();

    void unapply();
}
