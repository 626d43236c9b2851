/*
 * Tests the adapter that the commons-logging factory property can name. Every getInstance call
 * gives one shared Log, whose output appears on standard error. Setting up and then restoring the
 * temporary factory leaves the property as it was, whether it was unset or set.
 */
package com.fenvetra.ee.agent.log4j;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.Test;

class CommonsLog4JFactoryAdapterTest {

    @Test
    void everyCallerGetsOneLogWritingToTheAgentLog() {
        CommonsLog4JFactoryAdapter factory = new CommonsLog4JFactoryAdapter();
        Log log = factory.getInstance("org.apache.http.wire");
        // A different argument, here a class, still gives the same Log instance.
        assertSame(log, factory.getInstance(String.class));

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Standard error is swapped for a buffer so the warning's level and text can be checked,
        // and it is put back in finally.
        System.setErr(new PrintStream(captured, true));
        try {
            log.warn("connection reset");
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("WARN"), captured.toString());
        assertTrue(captured.toString().contains("connection reset"), captured.toString());
    }

    @Test
    void temporaryFactoryIsSetAndTheFormerValueRestored() {
        String property = CommonsLog4JFactoryAdapter.COMMONS_LOG_FACTORY_PROPERTY;
        System.clearProperty(property);
        CommonsLog4JFactoryAdapter.setupTemporaryFactoryForLog4jBridge();
        assertEquals(CommonsLog4JFactoryAdapter.class.getName(), System.getProperty(property));
        CommonsLog4JFactoryAdapter.restoreExistingFactoryForLog4jBridge();
        assertNull(System.getProperty(property));

        // A value the application has already set must survive the setup and restore pair.
        System.setProperty(property, "app.Factory");
        CommonsLog4JFactoryAdapter.setupTemporaryFactoryForLog4jBridge();
        CommonsLog4JFactoryAdapter.restoreExistingFactoryForLog4jBridge();
        assertEquals("app.Factory", System.getProperty(property));
        System.clearProperty(property);
    }
}
