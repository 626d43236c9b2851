/*
 * Holds one name and its value, each set once by the constructor and never changed; the
 * constructor does not check either, so both may be null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

/**
 * One cookie of a request's Cookie header.
 */
public class RequestCookie {

    private final String name;
    private final String value;

    public RequestCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
