package com.fenvetra.ee.agent.util.scrub;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class SensitiveDataScrubberTest {

    private final SensitiveDataScrubber scrubber = new SensitiveDataScrubber();

    @Test
    void vmArgumentsAndMapsKeepOnlyHarmlessValues() {
        String[] args = {"-Ddb.Password=hunter2", "-Dapp.mode=prod", "-Xmx1g", "-Dapi.token"};
        scrubber.scrubSystemProperties(args);
        assertArrayEquals(new String[]{"-Ddb.Password=****", "-Dapp.mode=prod", "-Xmx1g", "-Dapi.token"}, args);

        Map<String, String> env = new HashMap<String, String>();
        env.put("AWS_SECRET_ACCESS_KEY", "abc");
        env.put("GITHUB_TOKEN", "def");
        env.put("HOME", "/root");
        scrubber.scrubDataMap(env, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        assertEquals(Map.of("AWS_SECRET_ACCESS_KEY", "****", "GITHUB_TOKEN", "****", "HOME", "/root"), env);
    }

    @Test
    void urlLosesItsPasswordAndSecretQueryValues() {
        assertEquals("https://bob:****@api.example.com/v1?apiKey=****&q=shoes#top",
                scrubber.scrubURL("https://bob:pw@api.example.com/v1?apiKey=k1&q=shoes#top"));
        assertEquals("http://host/path@x?id=1", scrubber.scrubURL("http://host/path@x?id=1"));
        assertNull(scrubber.scrubURL(null));
    }
}
