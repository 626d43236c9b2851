package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * What another thread of this process needs to continue a transaction (in-process correlation).
 */
public interface ITransactionContinuationInfo {

    ICurrentTransactionContext getTransactionContext();
}
