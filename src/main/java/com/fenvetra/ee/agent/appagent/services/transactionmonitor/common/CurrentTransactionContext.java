/*
 * Keeps the state of one running transaction: the registered transaction, its request GUID, the
 * caller's tier chain, start times, errors, ended flag, snapshot and log injection manager.
 * TransactionMonitor creates it, attaches the snapshot and log manager through package-private
 * setters, sets the ended flag while holding this object's lock, and calls release so that what it
 * holds is given back once. Another thread can make it current through continueTransaction, so the
 * mutable fields are volatile and the error list is synchronized.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor.LogGuidInjectionManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A running business transaction, as TransactionMonitor starts it.
 */
public class CurrentTransactionContext implements ICurrentTransactionContext {

    private final AgentBusinessTransaction transaction;
    private final String requestGUID;
    private final List<ComponentLink> callerComponentList;
    private final boolean originating;
    /**
     * Both start times are taken at construction. The milliseconds go into the snapshot, and
     * TransactionMonitor.report subtracts the nanoseconds from System.nanoTime to get the response
     * time.
     */
    private final long startTimeInMS = System.currentTimeMillis();
    private final long startTimeInNS = System.nanoTime();
    /**
     * Synchronized because threads that continue the transaction can add errors while another
     * thread reads them.
     */
    private final List<IErrorObject> errors = Collections.synchronizedList(new ArrayList<IErrorObject>());
    private final AtomicBoolean released = new AtomicBoolean();
    private volatile boolean transactionEnded;
    private volatile Snapshot snapshot;
    private volatile LogGuidInjectionManager logGuidInjectionManager;

    public CurrentTransactionContext(AgentBusinessTransaction transaction, String requestGUID,
                                     List<ComponentLink> callerComponentList, boolean originating) {
        this.transaction = transaction;
        this.requestGUID = requestGUID;
        this.callerComponentList = Collections.unmodifiableList(new ArrayList<ComponentLink>(callerComponentList));
        this.originating = originating;
    }

    public AgentBusinessTransaction getTransaction() {
        return transaction;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public List<ComponentLink> getCallerComponentList() {
        return callerComponentList;
    }

    /**
     * Always null for this class.
     */
    public ICurrentTransactionContext getOriginalCTC() {
        return null;
    }

    /**
     * True at the first tier of the request, false when it continues a caller's transaction.
     */
    public boolean isOriginating() {
        return originating;
    }

    public long getStartTimeInMS() {
        return startTimeInMS;
    }

    public long getStartTimeInNS() {
        return startTimeInNS;
    }

    public boolean isTransactionEnded() {
        return transactionEnded;
    }

    public void setTransactionEnded(boolean transactionEnded) {
        this.transactionEnded = transactionEnded;
    }

    /**
     * True only when TransactionMonitor attached a snapshot, which happens when the snapshot
     * limits allowed it.
     */
    public boolean isSnapshotEnabled() {
        return snapshot != null;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    void setSnapshot(Snapshot snapshot) {
        this.snapshot = snapshot;
    }

    public void addError(IErrorObject errorObject) {
        // Nulls are dropped, so getErrors never contains one.
        if (errorObject != null) {
            errors.add(errorObject);
        }
    }

    public List<IErrorObject> getErrors() {
        // Copying iterates the list, and a synchronized list needs its lock held while iterating.
        // Callers get a copy they can iterate without the lock.
        synchronized (errors) {
            return new ArrayList<IErrorObject>(errors);
        }
    }

    LogGuidInjectionManager getLogGuidInjectionManager() {
        return logGuidInjectionManager;
    }

    void setLogGuidInjectionManager(LogGuidInjectionManager logGuidInjectionManager) {
        this.logGuidInjectionManager = logGuidInjectionManager;
    }

    /**
     * True for the first call only: what the transaction holds (its snapshot's place, its log
     * keys) is given back once.
     */
    boolean release() {
        // If several threads call at once, only the one whose compareAndSet flips false to true
        // gets true.
        return released.compareAndSet(false, true);
    }

    @Override
    public String toString() {
        return transaction + " " + requestGUID;
    }
}
