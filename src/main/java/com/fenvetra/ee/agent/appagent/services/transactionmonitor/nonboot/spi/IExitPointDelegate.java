package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * An exit point of a proxied agent, kept by the proxy delegate.
 */
public interface IExitPointDelegate {
}
