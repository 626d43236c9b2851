package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * What an exit call knows of the request it belongs to; the current transaction context is one.
 */
public interface IRequestDataStore {
}
