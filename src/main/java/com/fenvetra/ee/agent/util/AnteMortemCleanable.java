package com.fenvetra.ee.agent.util;

/**
 * Marks an object that holds per-thread state which must be cleared before its thread ends.
 */
public interface AnteMortemCleanable {
}
