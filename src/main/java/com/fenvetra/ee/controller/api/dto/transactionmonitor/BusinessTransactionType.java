package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kinds of entry point a business transaction starts at.
 */
public enum BusinessTransactionType {
    POJO,
    SERVLET,
    PHP_WEB
}
