package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi;

/**
 * An error of a transaction or an exit call: its kind (an exception class, an error page) and its
 * message.
 */
public interface IErrorObject {

    String getName();

    String getMessage();
}
