package com.fenvetra.ee.controller.api.constants;

/**
 * The kind of agent a node registers as; the PHP proxy registers its node as a PHP agent.
 */
public enum AgentType {
    PHP_APP_AGENT
}
