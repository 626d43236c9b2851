/*
 * Drives ConfigManager's node-property delivery through a listener whose annotated setters record
 * each converted value, one setter per parameter type, plus one setter that always throws. Updates
 * go in as maps of raw strings. The recorded calls are sorted, so delivery order is never
 * asserted.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ConfigManagerTest {

    /**
     * name has no default and arrives as an empty string at registration; fails throws on every
     * call, yet the other setters are still reached.
     */
    @NodePropertyListener(id = "Recorder")
    public static class Recorder {
        final List<String> calls = new ArrayList<String>();

        @NodeProperty(key = "on", defaultValue = "false")
        public void setOn(boolean on) {
            calls.add("on=" + on);
        }

        @NodeProperty(key = "size", defaultValue = "8")
        public void setSize(int size) {
            calls.add("size=" + size);
        }

        @NodeProperty(key = "window", defaultValue = "60000")
        public void setWindow(Long window) {
            calls.add("window=" + window);
        }

        @NodeProperty(key = "name")
        public void setName(String name) {
            calls.add("name=" + name);
        }

        @NodeProperty(key = "fails", defaultValue = "x")
        public void fail(String value) {
            throw new IllegalStateException("listener failure");
        }
    }

    /**
     * The supplier yields null for the channel; these tests push properties in directly.
     */
    private final ConfigManager configManager = new ConfigManager(() -> null);
    private final Recorder recorder = new Recorder();

    @Test
    void defaultsFirstThenOnlyNewOrChangedValuesConverted() {
        configManager.registerConfigPropertyChangeListener(recorder);
        assertEquals(List.of("name=", "on=false", "size=8", "window=60000"),
                sorted(recorder.calls));

        recorder.calls.clear();
        // window equals its default and is not delivered; TRUE and " 16 " are converted ignoring
        // case and surrounding blanks.
        configManager.updateNodeProperties(Map.of("on", "TRUE", "size", " 16 ", "window", "60000", "fails", "y"));
        assertEquals(List.of("on=true", "size=16"), sorted(recorder.calls));

        recorder.calls.clear();
        configManager.updateNodeProperties(Map.of("on", "TRUE", "size", " 16 ", "fails", "y"));
        assertEquals(List.of(), recorder.calls, "unchanged values are not delivered again");
    }

    @Test
    void badValueIsSkippedAndARemovedPropertyGoesBackToItsDefault() {
        configManager.registerConfigPropertyChangeListener(recorder);
        configManager.updateNodeProperties(Map.of("size", "16", "on", "yes"));
        recorder.calls.clear();

        // "lots" is not an int, so size keeps its last value, and on repeats its earlier text, so
        // nothing is delivered.
        configManager.updateNodeProperties(Map.of("size", "lots", "on", "yes"));
        assertEquals(List.of(), recorder.calls);

        // An empty map removes every property: on and size, changed earlier, fall back to their
        // defaults, and the others already hold theirs.
        configManager.updateNodeProperties(Map.of());
        assertEquals(List.of("on=false", "size=8"), sorted(recorder.calls));
    }

    private static List<String> sorted(List<String> calls) {
        List<String> copy = new ArrayList<String>(calls);
        copy.sort(null);
        return copy;
    }
}
