package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.RecordingLogger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class ADefaultResolverTest {

    private static final String PROP = "h3.test.resolver.prop";
    private static final String SECRET_PROP = "appdynamics.agent.accountAccessKey";

    private final RecordingLogger log = new RecordingLogger();
    private final ADefaultResolver resolver = new ADefaultResolver(log) {
        @Override public String getName() { return "TestResolver"; }
        @Override public void run() { }
        @Override public boolean resolveAsync() { return false; }
        @Override public boolean resolutionSucceeded() { return true; }
    };

    @AfterEach
    void clearProperties() {
        System.clearProperty(PROP);
        System.clearProperty(SECRET_PROP);
    }

    @Test
    void envVariableWinsOverSystemProperty() {
        String path = System.getenv("PATH");
        assumeTrue(path != null);
        System.setProperty(PROP, "from-property");
        assertEquals(path, resolver.getProperty("PATH", PROP, "search path"));
        assertEquals("INFO TestResolver found env variable [PATH] for search path [" + path + "]", log.joined());
    }

    @Test
    void systemPropertyWhenNoEnvVariable() {
        System.setProperty(PROP, "from-property");
        assertEquals("from-property", resolver.getProperty("H3_TEST_RESOLVER_UNSET", PROP, "thing"));
        assertEquals("INFO TestResolver found system property [" + PROP + "] for thing [from-property]", log.joined());
    }

    @Test
    void secretIsReturnedButMaskedInLog() {
        assumeTrue(System.getenv("APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY") == null);
        System.setProperty(SECRET_PROP, "s3cret");
        assertEquals("s3cret", resolver.getProperty("APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY", SECRET_PROP, "access key"));
        assertEquals("INFO TestResolver found system property [" + SECRET_PROP + "] for access key [****]", log.joined());
    }

    @Test
    void nullWhenNeitherIsSet() {
        assertNull(resolver.getProperty("H3_TEST_RESOLVER_UNSET", PROP, "thing"));
        assertTrue(log.lines.isEmpty());
    }
}
