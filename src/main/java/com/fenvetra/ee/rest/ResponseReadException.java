package com.fenvetra.ee.rest;

/**
 * A controller response that could not be read.
 */
public class ResponseReadException extends Exception {
}
