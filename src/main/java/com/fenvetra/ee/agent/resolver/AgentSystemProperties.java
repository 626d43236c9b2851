package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;

/**
 * The agent's settings, read from env variables and system properties by its subclasses.
 */
public class AgentSystemProperties
{
    protected AgentSystemProperties(ILogger logger) {
    }
}
