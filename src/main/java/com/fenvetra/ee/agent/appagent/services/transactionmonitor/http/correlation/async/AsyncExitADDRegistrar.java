/*
 * Tracks controller ids for async exit point names. A name seen for the first time is queued and
 * triggers an immediate run. Each run posts every queued name in one request and reschedules
 * itself while any name is still queued.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registers the asynchronous exit points with the controller as they are first used, on the
 * agent's scheduler: POST /controller/asyncexits {"names": [...]}, answer {"name": id}. Names left
 * unanswered are sent again RETRY_SECONDS later.
 */
public class AsyncExitADDRegistrar implements IAgentRunnable {

    private static final long RETRY_SECONDS = 10;

    private final ControllerHttpClient controllerHttpClient;
    private final IAgentScheduledExecutorService scheduler;
    private final Map<String, Long> ids = new ConcurrentHashMap<String, Long>();
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    public AsyncExitADDRegistrar(ControllerHttpClient controllerHttpClient, IAgentScheduledExecutorService scheduler) {
        this.controllerHttpClient = controllerHttpClient;
        this.scheduler = scheduler;
    }

    /**
     * Null until the controller has answered with the exit point's id.
     */
    public Long getRegisteredIdOrQueueForRegistration(ADDRegistrationInfo info) {
        Long id = ids.get(info.getName());
        // The set's add succeeds only for the first caller, so a name that is waiting on the
        // controller schedules no further runs; the run itself does the retrying.
        if (id == null && queued.add(info.getName())) {
            scheduler.schedule(this, 0, AgentTimeUnit.SECONDS);
        }
        return id;
    }

    /**
     * Synchronized, so a run scheduled while another is posting waits instead of sending the same
     * names twice at once.
     */
    public synchronized void run() {
        // Takes a copy because callers may queue names while the post is in flight; those names
        // wait for the run they scheduled or for the next retry.
        List<String> names = new ArrayList<String>(queued);
        if (names.isEmpty()) {
            return;
        }
        JsonNode answer = controllerHttpClient.post("/controller/asyncexits", Collections.singletonMap("names", names));
        for (String name : names) {
            JsonNode id = answer == null ? null : answer.get(name);
            // Example: with A and B queued and the answer {"A": 7}, A is stored as 7 and B stays
            // queued. A null answer keeps both queued, and a non-numeric id counts as no id.
            if (id != null && id.canConvertToLong()) {
                ids.put(name, id.asLong());
                queued.remove(name);
            }
        }
        if (!queued.isEmpty()) {
            scheduler.schedule(this, RETRY_SECONDS, AgentTimeUnit.SECONDS);
        }
    }
}
