/*
 * Builds one event map per call and posts it at once through ControllerHttpClient to EVENTS_PATH;
 * nothing is queued or batched, so each generated event makes one post.
 */
package com.fenvetra.ee.agent.commonservices.eventgeneration;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.rest.ControllerHttpClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts each event to /controller/events as it is generated.
 */
public class EventGenerationService implements IEventGenerationService {

    public static final String EVENTS_PATH = "/controller/events";

    private final ControllerHttpClient controllerHttpClient;
    private final IConfigurationChannel configChannel;

    public EventGenerationService(ControllerHttpClient controllerHttpClient, IConfigurationChannel configChannel) {
        this.controllerHttpClient = controllerHttpClient;
        this.configChannel = configChannel;
    }

    public void generateEvent(String eventType, String summary, Map<String, String> details) {
        // LinkedHashMap keeps insertion order, so the map iterates nodeId, timestamp, type,
        // summary, details in that order.
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("nodeId", configChannel.getNodeID());
        // Milliseconds since the epoch, taken when the event is generated.
        event.put("timestamp", System.currentTimeMillis());
        event.put("type", eventType);
        event.put("summary", summary);
        // details is put as given, null included, with no copy made.
        event.put("details", details);
        controllerHttpClient.post(EVENTS_PATH, event);
    }
}
