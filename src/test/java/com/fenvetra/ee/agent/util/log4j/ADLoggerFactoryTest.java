package com.fenvetra.ee.agent.util.log4j;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ADLoggerFactoryTest {

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream originalErr;

    @BeforeEach
    void captureStandardError() {
        originalErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        System.setErr(originalErr);
        System.clearProperty(ADLoggerFactory.LOGGING_LEVEL_PROPERTY);
    }

    @Test
    void debugParamsFillsPlaceholdersAndKeepsTrailingThrowable() {
        System.setProperty(ADLoggerFactory.LOGGING_LEVEL_PROPERTY, "debug");
        IADLogger logger = ADLoggerFactory.getLogger(ADLoggerFactoryTest.class);

        logger.debugParams("header {} read as {}", "x-id", 42, new IllegalStateException("boom"));

        String out = err.toString();
        assertTrue(out.contains(" DEBUG " + ADLoggerFactoryTest.class.getName() + " ["
                + Thread.currentThread().getName() + "] header x-id read as 42"), out);
        assertTrue(out.contains("java.lang.IllegalStateException: boom"), out);
    }

    @Test
    void levelThresholdFromSettingDefaultsToInfo() {
        IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.test");
        logger.debug("hidden debug");
        logger.info("shown info");

        System.setProperty(ADLoggerFactory.LOGGING_LEVEL_PROPERTY, "WARN");
        logger.info("hidden info");
        logger.warn("shown warn");

        String out = err.toString();
        assertFalse(out.contains("hidden"), out);
        assertTrue(out.contains("INFO com.fenvetra.test"), out);
        assertTrue(out.contains("shown warn"), out);
        assertEquals(2, out.lines().count(), out);
    }
}
