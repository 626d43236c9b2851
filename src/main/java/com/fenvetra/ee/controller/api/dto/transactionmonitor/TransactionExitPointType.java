package com.fenvetra.ee.controller.api.dto.transactionmonitor;

/**
 * The kinds of backend an exit call goes to.
 */
public enum TransactionExitPointType {
    HTTP,
    JDBC,
    DB,
    CACHE,
    WEB_SERVICE,
    RABBITMQ
}
