package com.fenvetra.ee.agent.commonservices;

/**
 * Handles objects the controller sends along with its responses; nothing registers one yet.
 */
public interface IResponsePiggyBackObjectHandler {
}
