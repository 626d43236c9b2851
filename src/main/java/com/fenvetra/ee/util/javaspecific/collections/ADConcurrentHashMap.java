/*
 * A ConcurrentHashMap under its own name, adding no members or behaviour.
 */
package com.fenvetra.ee.util.javaspecific.collections;

import java.util.concurrent.ConcurrentHashMap;

public class ADConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
}
