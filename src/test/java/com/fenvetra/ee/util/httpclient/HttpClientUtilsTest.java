package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.logging.RecordingLogger;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLContext;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class HttpClientUtilsTest {

    private final RecordingLogger log = new RecordingLogger();

    @Test
    void integerPropertiesWithDefaults() {
        Properties props = new Properties();
        props.setProperty("timeout", "42");
        props.setProperty("bad", "4x");
        assertEquals(42, HttpClientUtils.getInteger("timeout", 7, props, log));
        assertEquals(7, HttpClientUtils.getInteger("missing", 7, props, log));
        assertTrue(log.lines.isEmpty());
        assertEquals(7, HttpClientUtils.getInteger("bad", 7, props, log));
        assertEquals("ERROR Value for property [bad] is not an integer: [4x]", log.joined());
        assertNull(HttpClientUtils.getInteger("bad", props, null));
    }

    @Test
    void booleanPropertiesWithDefaults() {
        Properties props = new Properties();
        props.setProperty("on", "TRUE");
        props.setProperty("other", "yes");
        assertTrue(HttpClientUtils.getBoolean("on", false, props, log));
        assertTrue(HttpClientUtils.getBoolean("missing", true, props, log));
        assertFalse(HttpClientUtils.getBoolean("other", true, props, log), "not 'true' gives false, not the default");
    }

    @Test
    void mostSecureProtocolOfTheJdk() throws Exception {
        String[] jdkProtocols = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
        assertEquals("TLSv1.3", HttpClientUtils.getMostSecureCompatibleProtocol(jdkProtocols, log));
        assertEquals("TLSv1.2", HttpClientUtils.getMostSecureCompatibleProtocol(new String[] {"SSLv3", "TLSv1", "TLSv1.2"}, log));

        assertNull(HttpClientUtils.getMostSecureCompatibleProtocol(new String[0], log));
        assertTrue(log.joined().contains("ERROR No supported protocols found from JDK"));
    }

    @Test
    void unsafeProtocols() {
        assertFalse(HttpClientUtils.isProtocolUnsafe("TLSv1.3"));
        assertFalse(HttpClientUtils.isProtocolUnsafe("TLSv1.2"));
        assertTrue(HttpClientUtils.isProtocolUnsafe("TLSv1.1"));
        assertTrue(HttpClientUtils.isProtocolUnsafe("TLSv1"));
        assertFalse(HttpClientUtils.isProtocolUnsafe(null));
    }
}
