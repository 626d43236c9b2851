package com.fenvetra.ee.agent.util;

/**
 * Handed to DetectedJVM by JVMProcessPersistenceFile.createDetectedJVM; nothing here calls any
 * member of it yet.
 */
public class StringEncoder {
}
