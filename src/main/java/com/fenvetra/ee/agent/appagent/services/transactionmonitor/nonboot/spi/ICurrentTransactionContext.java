package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.List;

/**
 * A running business transaction: one request through this tier. It may move between threads of
 * the process; it ends once.
 */
public interface ICurrentTransactionContext extends IRequestDataStore {

    AgentBusinessTransaction getTransaction();

    /**
     * The id of the request across all tiers: new at the originating tier, carried on by the
     * correlation header.
     */
    String getRequestGUID();

    /**
     * The tiers the request passed through before this one, first tier first; empty at the
     * originating tier.
     */
    List<ComponentLink> getCallerComponentList();

    /**
     * The context this one was split from; transactions here move between threads whole, so this
     * is null.
     */
    ICurrentTransactionContext getOriginalCTC();

    boolean isTransactionEnded();

    void setTransactionEnded(boolean transactionEnded);

    boolean isSnapshotEnabled();

    Snapshot getSnapshot();

    /**
     * Makes the transaction an error.
     */
    void addError(IErrorObject errorObject);
}
