/*
 * Holds one transaction's snapshot: identity fields fixed at construction, exit calls and errors
 * that several threads may add, and volatile end-time and abort fields. end records the time
 * taken, and forceAbort marks the snapshot aborted for good. The list getters return copies taken
 * under each list's lock, so callers can iterate while adds continue.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A transaction snapshot: one request of a business transaction in detail, with its exit calls,
 * as sent to the controller when the transaction ends. A snapshot that was force aborted is not
 * sent.
 */
public class Snapshot {

    private final String businessTransactionName;
    private final long businessTransactionId;
    private final String requestGUID;
    private final List<ComponentLink> callerComponentChain;
    private final long startTime;
    /**
     * The synchronized wrapper serializes adds from several threads. Iterating still needs the
     * list's own lock, which getExitCalls takes.
     */
    private final List<SnapshotExitCall> exitCalls = Collections.synchronizedList(new ArrayList<SnapshotExitCall>());
    private final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * -1 marks a snapshot that has not ended. volatile makes end's write visible to the thread
     * that reads it.
     */
    private volatile long timeTakenInMillis = -1L;
    /**
     * Only forceAbort writes this, and only to true, so an aborted snapshot never becomes
     * unaborted.
     */
    private volatile boolean aborted;

    public Snapshot(String businessTransactionName, long businessTransactionId, String requestGUID,
                    List<ComponentLink> callerComponentChain, long startTime) {
        this.businessTransactionName = businessTransactionName;
        this.businessTransactionId = businessTransactionId;
        this.requestGUID = requestGUID;
        this.callerComponentChain = callerComponentChain;
        this.startTime = startTime;
    }

    public void forceAbort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    public void addExitCall(SnapshotExitCall exitCall) {
        // Null exit calls are silently ignored, whereas addError stores whatever it is given, null
        // included.
        if (exitCall != null) {
            exitCalls.add(exitCall);
        }
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void end(long timeTakenInMillis) {
        this.timeTakenInMillis = timeTakenInMillis;
    }

    public String getBusinessTransactionName() {
        return businessTransactionName;
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public List<ComponentLink> getCallerComponentChain() {
        return callerComponentChain;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * -1 until the transaction ends.
     */
    public long getTimeTakenInMillis() {
        return timeTakenInMillis;
    }

    public List<SnapshotExitCall> getExitCalls() {
        synchronized (exitCalls) {
            // The copy is made while holding the wrapper's lock, because iterating a synchronized
            // list without it can throw ConcurrentModificationException on a concurrent add.
            return new ArrayList<SnapshotExitCall>(exitCalls);
        }
    }

    public List<String> getErrors() {
        synchronized (errors) {
            return new ArrayList<String>(errors);
        }
    }
}
