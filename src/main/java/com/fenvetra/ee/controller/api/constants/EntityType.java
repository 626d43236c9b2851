package com.fenvetra.ee.controller.api.constants;

/**
 * The kinds of controller entity a tag can be attached to.
 */
public enum EntityType {
    APPLICATION,
    APPLICATION_COMPONENT,
    APPLICATION_COMPONENT_NODE,
    BUSINESS_TRANSACTION
}
