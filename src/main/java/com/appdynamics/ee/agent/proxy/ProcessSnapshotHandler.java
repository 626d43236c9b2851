/*
 * Keeps a bounded, process-wide queue of process snapshot requests and hands them to the agent one
 * at a time. insert queues requests and raises hasProcessSnapshotReqs. getProcSnapRequest polls
 * the next request, records it as the current one, and clears the flag once it finds the queue
 * empty. Expiry happens only after init has scheduled the cleaner, which drops the current request
 * after two minutes and queued requests after ten, comparing skew-adjusted times with each
 * request's timestamp.
 */
package com.appdynamics.ee.agent.proxy;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.CallElement;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.ProcessCallGraphData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ProcessSnapshotNodeRequest;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.concurrent.ArrayBlockingQueue;

public class ProcessSnapshotHandler {
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ProcessSnapshotHandler");
    /**
     * Capacity is 100, and ArrayBlockingQueue.add throws IllegalStateException when the queue is
     * full, so insert stops partway through a larger batch without reaching the flag update.
     */
    private static ArrayBlockingQueue<ProcessSnapshotNodeRequest> snapRequestsQueue = new ArrayBlockingQueue<ProcessSnapshotNodeRequest>(100);
    private static volatile ProcessSnapshotNodeRequest currentSnapshotRequest;
    /**
     * Volatile, so other threads see the latest value without locking; it can stay true after the
     * queue drains, until getProcSnapRequest next finds the queue empty.
     */
    public static volatile boolean hasProcessSnapshotReqs = false;

    // timestamp of the latest process snapshot request config
    private static long procSnapReqConfigTimestamp = -1l;
    // 10 min expire time for requests
    private static final long EXPIRY_REQUESTS = 600 * 1000;
    // current req gets expired after 2min
    private static final long EXPIRY_CURRENT_REQUEST = 120 * 1000;

    /**
     * Runs the cleaner every 60 seconds on the agent's global scheduler, using the skew handler
     * taken from the transaction monitor's config channel.
     */
    public static void init() {
        final ProcessSnapshotCleaner cleaner = new ProcessSnapshotCleaner(TransactionMonitoringService.getTransactionMonitor().getConfigChannel().getSkewHandler());
        AgentSchedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(cleaner, 60, 60, AgentTimeUnit.SECONDS);
    }

    public static void insert(ProcessSnapshotNodeRequest[] snapRequests) {
        // Null or empty input returns early, so the flag is not raised when nothing was queued.
        if (snapRequests == null || snapRequests.length == 0) {
            return;
        }

        for (ProcessSnapshotNodeRequest snapRequest : snapRequests) {
            snapRequestsQueue.add(snapRequest);
        }

        // The flag is raised only after the requests are in the queue, so a thread that sees true
        // can poll them.
        synchronized(ProcessSnapshotHandler.class) {
            hasProcessSnapshotReqs = true;
        }
    }

    public static ProcessSnapshotNodeRequest getProcSnapRequest() {
        synchronized (ProcessSnapshotHandler.class) {
            // The poll and the flag clear share one lock, so an insert whose add lands between
            // them still sets the flag to true afterwards.
            ProcessSnapshotNodeRequest val = snapRequestsQueue.poll();
            if (val == null) {
                hasProcessSnapshotReqs = false;
                return null;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Sending process snapshot request to agent: " + val.getId());
            }

            // The request handed out replaces any earlier current request; the cleaner or
            // resetCurrentSnapshotRequest clears it again.
            currentSnapshotRequest = val;
            return val;
        }
    }

    /**
     * Sums only root call times, so roots of 40 ms and 25 ms give 65, and an empty roots array
     * gives 0.
     */
    public static int getTimeTaken(ProcessCallGraphData processCallGraphData) {
        final CallElement[] roots = processCallGraphData.getCallGraph().getRoots();
        int total = 0;
        for (final CallElement root : roots) {
            total += root.getTimeSpentInMilliSec();
        }
        return total;
    }

    public static void setLatestTimestamp(long aTimestamp) {
        // Neither synchronized nor volatile; the value stays -1 until the first call.
        procSnapReqConfigTimestamp = aTimestamp;
    }

    public static long getLatestTimestamp() {
        return procSnapReqConfigTimestamp;
    }

    public static ProcessSnapshotNodeRequest getCurrentSnapshotRequest() {
        return currentSnapshotRequest;
    }

    public static void resetCurrentSnapshotRequest() {
        synchronized (ProcessSnapshotHandler.class) {
            currentSnapshotRequest = null;
        }
    }

    private static class ProcessSnapshotCleaner implements IAgentRunnable{

        private IControllerTimeSkewHandler skewHandler;

        ProcessSnapshotCleaner(IControllerTimeSkewHandler skewHandler){
            this.skewHandler = skewHandler;
        }
        public void run() {
            // A request expires when its timestamp is at or before its skew-adjusted cutoff; for
            // example, a current request stamped 130 seconds before now is cleared, while one
            // stamped 100 seconds before now stays.
            long activeReqExpiryTime = skewHandler.adjustWithSkew(System.currentTimeMillis() - EXPIRY_REQUESTS);
            long currentReqExpiryTime = skewHandler.adjustWithSkew(System.currentTimeMillis() - EXPIRY_CURRENT_REQUEST);

            synchronized (ProcessSnapshotHandler.class) {
                if (currentSnapshotRequest != null && currentReqExpiryTime >=  currentSnapshotRequest.getTimestamp()) {
                    // expire the current snapshot request
                    logger.info("Expiring the current snapshot request :" + currentSnapshotRequest.getId());
                    currentSnapshotRequest = null;
                }

                // Removing during this loop is allowed because ArrayBlockingQueue iterators are
                // weakly consistent and do not throw ConcurrentModificationException.
                for (ProcessSnapshotNodeRequest snapRequest : snapRequestsQueue) {
                    if (activeReqExpiryTime >=  snapRequest.getTimestamp()) {
                        // expire the queued snapshot request
                        logger.info("Expiring the snapshot requests from queue :" + snapRequest.getId());
                        snapRequestsQueue.remove(snapRequest);
                    }
                }
            }
        }
    }
}
