package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * Decides whether an entry point's call is a business transaction, and names it.
 */
public interface ITransactionAcceptor {

    /**
     * The transaction's name; null when the call is not a business transaction.
     */
    String getTransactionName(IMatchPointPayload payload);

    BusinessTransactionType getTransactionType();
}
