package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.ControllerHttpClient;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Registers the asynchronous exit points with the controller (/controller/asyncexits, body
 * {"names": [...]}, answer {"name": id, ...}) on the agent's scheduler, as they are first used;
 * names the controller did not answer are sent again RETRY_SECONDS later.
 */
public class AsyncExitADDRegistrar implements IAgentRunnable {

    public static final String ASYNC_EXITS_PATH = "/controller/asyncexits";
    public static final long RETRY_SECONDS = 10;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.async.AsyncExitADDRegistrar");

    private final ControllerHttpClient controllerHttpClient;
    private final IAgentScheduledExecutorService scheduler;
    private final ConcurrentMap<String, Long> ids = new ConcurrentHashMap<String, Long>();
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    public AsyncExitADDRegistrar(ControllerHttpClient controllerHttpClient, IAgentScheduledExecutorService scheduler) {
        this.controllerHttpClient = controllerHttpClient;
        this.scheduler = scheduler;
    }

    /**
     * The exit point's id from the controller; null until the controller has answered with it,
     * the first call queueing its registration.
     */
    public Long getRegisteredIdOrQueueForRegistration(ADDRegistrationInfo info) {
        Long id = ids.get(info.getName());
        if (id == null && queued.add(info.getName())) {
            scheduler.schedule(this, 0, AgentTimeUnit.SECONDS);
        }
        return id;
    }

    /**
     * Sends the queued names and keeps the ids answered.
     */
    public synchronized void run() {
        List<String> names = new ArrayList<String>(queued);
        if (names.isEmpty()) {
            return;
        }
        JsonNode answer = controllerHttpClient.post(ASYNC_EXITS_PATH, Collections.singletonMap("names", names));
        for (String name : names) {
            JsonNode id = answer == null ? null : answer.get(name);
            if (id != null && id.canConvertToLong()) {
                ids.put(name, id.asLong());
                queued.remove(name);
                logger.info("Async exit point " + name + " registered with id " + id);
            }
        }
        if (!queued.isEmpty()) {
            scheduler.schedule(this, RETRY_SECONDS, AgentTimeUnit.SECONDS);
        }
    }
}
