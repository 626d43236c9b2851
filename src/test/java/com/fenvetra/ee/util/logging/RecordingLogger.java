package com.fenvetra.ee.util.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Test logger: keeps every line as "LEVEL message".
 */
public class RecordingLogger implements ILogger {

    public final List<String> lines = new ArrayList<String>();

    public String joined() {
        return String.join("\n", lines);
    }

    private void add(String level, String message) {
        lines.add(level + " " + message);
    }

    @Override public boolean isDebugEnabled() { return true; }
    @Override public void trace(String message) { add("TRACE", message); }
    @Override public void trace(String message, Throwable t) { add("TRACE", message); }
    @Override public void debug(String message) { add("DEBUG", message); }
    @Override public void debug(String message, Throwable t) { add("DEBUG", message); }
    @Override public void info(String message) { add("INFO", message); }
    @Override public void info(String message, Throwable t) { add("INFO", message); }
    @Override public void warn(String message) { add("WARN", message); }
    @Override public void warn(String message, Throwable t) { add("WARN", message); }
    @Override public void error(String message) { add("ERROR", message); }
    @Override public void error(String message, Throwable t) { add("ERROR", message); }
}
