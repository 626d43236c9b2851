package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

/**
 * Handed to a proxy delegate with its exit point delegates; the PHP delegate has none.
 */
public class ExitPointDelegateContainer {
}
