package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * An entry point of a proxied agent (the PHP delegates), kept by its type name.
 */
public interface IEntryPointDelegate {
}
