/*
 * Each run samples every live thread's stack, skips unwanted threads, and adds the rest into two
 * maps that persist across runs. It then posts one event carrying the whole accumulated set. Both
 * maps are shared state under the object's lock. Because run and clearMaps are both synchronized,
 * a clear never falls in the middle of a run. After clearMaps, the next event starts from empty
 * counts.
 */
package com.fenvetra.ee.agent.appagent.services.findentrypoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * While a Find Entry Point session runs, each run samples the stacks of the application's live
 * threads, counts each distinct stack, and sends every stack seen so far in the session, with its
 * count, to the controller as one event. The agent's own threads and the JVM's system threads
 * are left out.
 */
@Singleton
public class FindEntryPointEventChannel implements IAgentRunnable {

    public static final String EVENTS_PATH = "/controller/events";
    public static final String EVENT_TYPE = "FIND_ENTRY_POINT";
    private static final String AGENT_THREAD_PREFIX = "fenvetra-agent";
    private static final List<String> JDK_THREAD_GROUPS = List.of("system", "InnocuousThreadGroup");

    private final ControllerHttpClient controllerHttpClient;
    private final IConfigurationChannel configChannel;
    /**
     * Keyed by the frames joined with newlines. Insertion order sets the order of stacks in the
     * event, with the first seen listed first.
     */
    private final Map<String, List<String>> stackTraces = new LinkedHashMap<String, List<String>>();
    /**
     * Same keys as stackTraces. Each thread showing a stack adds one, so two threads sharing one
     * stack in one run add 2.
     */
    private final Map<String, Integer> stackTraceCounts = new LinkedHashMap<String, Integer>();

    @Inject
    public FindEntryPointEventChannel(ControllerHttpClient controllerHttpClient, IConfigurationChannel configChannel) {
        this.controllerHttpClient = controllerHttpClient;
        this.configChannel = configChannel;
    }

    @Override
    public synchronized void run() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            ThreadGroup group = thread.getThreadGroup();
            // Skipping the current thread keeps the sampler's own stack out. A thread whose group
            // is null is kept unless another test drops it.
            if (thread == Thread.currentThread() || thread.getName().startsWith(AGENT_THREAD_PREFIX)
                    || (group != null && JDK_THREAD_GROUPS.contains(group.getName())) || entry.getValue().length == 0) {
                continue;
            }
            List<String> frames = new ArrayList<String>();
            for (StackTraceElement element : entry.getValue()) {
                frames.add(element.toString());
            }
            // Example: frames "a" and "b" give the key "a\nb". An identical stack in a later run
            // or thread finds the same key.
            String key = String.join("\n", frames);
            // Keeps the frame list from the first sighting; later identical stacks only raise the
            // count.
            stackTraces.putIfAbsent(key, frames);
            // merge stores 1 for a new key and otherwise adds 1 to the stored count.
            stackTraceCounts.merge(key, 1, Integer::sum);
        }

        List<Map<String, Object>> traces = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, List<String>> entry : stackTraces.entrySet()) {
            Map<String, Object> trace = new LinkedHashMap<String, Object>();
            trace.put("count", stackTraceCounts.get(entry.getKey()));
            trace.put("frames", entry.getValue());
            traces.add(trace);
        }
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("type", EVENT_TYPE);
        event.put("nodeId", configChannel.getNodeID());
        // The wall-clock time passes through the configuration channel's skew handler before it is
        // sent.
        event.put("time", configChannel.getSkewHandler().adjustWithSkew(System.currentTimeMillis()));
        event.put("stackTraces", traces);
        // Every run posts all stacks seen since the last clear, not just this run's, so the counts
        // in successive events only grow.
        controllerHttpClient.post(EVENTS_PATH, event);
    }

    /**
     * Forgets the session's stacks, so the next session starts afresh.
     */
    public synchronized void clearMaps() {
        stackTraces.clear();
        stackTraceCounts.clear();
    }
}
