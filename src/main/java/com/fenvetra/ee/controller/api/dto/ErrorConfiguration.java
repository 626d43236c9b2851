package com.fenvetra.ee.controller.api.dto;

/**
 * The controller's error detection configuration of a node; each kind of agent has its subclass.
 */
public class ErrorConfiguration {
}
