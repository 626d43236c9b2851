package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kinds of entry point a business transaction starts at.
 */
public enum BusinessTransactionType {
    POJO,
    SERVLET,
    PHP_WEB,
    PHP_MVC,
    PHP_DRUPAL,
    PHP_WORDPRESS,
    PHP_CLI,
    PHP_WEB_SERVICE
}
