package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Handed to a proxy delegate's initDelegates; the entry point delegates go into the map beside it.
 */
public class EntryPointDelegateContainer {
}
