package com.fenvetra.ee.controller.api.constants;

/**
 * The language of a call graph or allocation element; UNDEFINED for the agent's own.
 */
public enum CallType {
    JS,
    UNDEFINED
}
