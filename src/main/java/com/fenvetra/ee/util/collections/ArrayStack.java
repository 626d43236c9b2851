package com.fenvetra.ee.util.collections;

/**
 * Named by IBTContext.getServiceEndPoints, which nothing calls yet.
 */
public class ArrayStack {
}
