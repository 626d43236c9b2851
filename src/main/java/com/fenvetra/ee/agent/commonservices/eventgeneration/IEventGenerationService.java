package com.fenvetra.ee.agent.commonservices.eventgeneration;

import java.util.Map;

/**
 * Sends agent events (such as a snapshot limit reached) to the controller.
 */
public interface IEventGenerationService {

    void generateEvent(String eventType, String summary, Map<String, String> details);
}
