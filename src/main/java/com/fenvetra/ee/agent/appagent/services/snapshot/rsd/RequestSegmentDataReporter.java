/*
 * Buffers ended snapshots in a queue bounded at 100. Each drain posts them one by one, with the
 * node id, to the controller. start schedules the drain every 10 seconds and registers the same
 * object as a JVM shutdown hook, so snapshots still queued at exit get one last drain. report does
 * not block: on a full queue the snapshot is dropped. isQueueLimitReached lets
 * SnapshotCountTracker refuse new snapshots before that happens.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.snapshot.Snapshot;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Queues the snapshots of ended transactions and sends them to /controller/snapshots every few
 * seconds and when the JVM shuts down. A full queue takes no more, and new snapshots wait for room.
 */
public class RequestSegmentDataReporter implements IAgentRunnable {

    public static final String SNAPSHOTS_PATH = "/controller/snapshots";
    public static final int QUEUE_LIMIT = 100;
    public static final long UPLOAD_INTERVAL_SECONDS = 10;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.snapshot.RequestSegmentDataReporter");

    /**
     * ArrayBlockingQueue's capacity is fixed at QUEUE_LIMIT. offer and poll return immediately
     * rather than waiting.
     */
    private final BlockingQueue<Snapshot> queue = new ArrayBlockingQueue<Snapshot>(QUEUE_LIMIT);
    private final ControllerHttpClient controllerHttpClient;
    private final IConfigurationChannel configChannel;

    public RequestSegmentDataReporter(ControllerHttpClient controllerHttpClient, IConfigurationChannel configChannel) {
        this.controllerHttpClient = controllerHttpClient;
        this.configChannel = configChannel;
    }

    public void start(IAgentScheduledExecutorService scheduler) {
        // With a fixed delay, each drain starts 10 seconds after the previous one finishes, so a
        // slow post pushes the next drain back rather than overlapping it.
        scheduler.scheduleWithFixedDelay(this, UPLOAD_INTERVAL_SECONDS, UPLOAD_INTERVAL_SECONDS, AgentTimeUnit.SECONDS);
        // The hook thread runs this same object. Because run is synchronized, a scheduled drain
        // and the shutdown drain never interleave.
        Runtime.getRuntime().addShutdownHook(new Thread(this, "fenvetra-snapshots-at-shutdown"));
    }

    /**
     * False when the queue is full and the snapshot is dropped.
     */
    public boolean report(Snapshot snapshot) {
        boolean queued = queue.offer(snapshot);
        if (!queued) {
            logger.debug("Snapshot queue full, dropping the snapshot of " + snapshot.getRequestGUID());
        }
        return queued;
    }

    public boolean isQueueLimitReached() {
        // True only when all 100 slots are taken.
        return queue.remainingCapacity() == 0;
    }

    /**
     * Sends every queued snapshot.
     */
    public synchronized void run() {
        Snapshot snapshot;
        // Polls until the queue is empty, so snapshots reported while the loop runs are sent in
        // this same drain.
        while ((snapshot = queue.poll()) != null) {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("nodeId", configChannel.getNodeID());
            body.put("snapshot", snapshot);
            controllerHttpClient.post(SNAPSHOTS_PATH, body);
        }
    }
}
