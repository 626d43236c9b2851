/*
 * Routes every output method into log(), which drops the call unless the level is at or above the
 * factory's threshold. log() then builds the whole line, with any stack trace, in a private buffer
 * before printing it once. debugParams adds {} substitution for debug messages and can treat a
 * trailing Throwable argument as the trace.
 */
package com.fenvetra.ee.agent.util.log4j;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Writes one line per message to standard error: time, level, logger name, thread and message,
 * followed by the stack trace when a throwable is given.
 */
class ADLogger implements IADLogger {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS");
    private static final String PLACEHOLDER = "{}";

    private final String name;

    ADLogger(String name) {
        this.name = name;
    }

    @Override
    public boolean isEnabled(ADLevel level) {
        // The threshold is read from the factory on every call, so changing it affects loggers
        // already handed out.
        return level.isAtLeast(ADLoggerFactory.getThreshold());
    }

    @Override
    public boolean isDebugEnabled() {
        return isEnabled(ADLevel.DEBUG);
    }

    @Override
    public void trace(String message) {
        log(ADLevel.TRACE, message, null);
    }

    @Override
    public void trace(String message, Throwable t) {
        log(ADLevel.TRACE, message, t);
    }

    @Override
    public void debug(String message) {
        log(ADLevel.DEBUG, message, null);
    }

    @Override
    public void debug(String message, Throwable t) {
        log(ADLevel.DEBUG, message, t);
    }

    @Override
    public void info(String message) {
        log(ADLevel.INFO, message, null);
    }

    @Override
    public void info(String message, Throwable t) {
        log(ADLevel.INFO, message, t);
    }

    @Override
    public void warn(String message) {
        log(ADLevel.WARN, message, null);
    }

    @Override
    public void warn(String message, Throwable t) {
        log(ADLevel.WARN, message, t);
    }

    @Override
    public void error(String message) {
        log(ADLevel.ERROR, message, null);
    }

    @Override
    public void error(String message, Throwable t) {
        log(ADLevel.ERROR, message, t);
    }

    @Override
    public void debugParams(String format, Object... args) {
        // Checked first so that no formatting happens when debug is off.
        if (!isDebugEnabled()) {
            return;
        }
        int argCount = (args == null) ? 0 : args.length;
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        int at;
        // Stops when either runs out: "a {} b {}" with one arg x gives "a x b {}", and "a {}" with
        // x and y uses only x.
        while (used < argCount && (at = format.indexOf(PLACEHOLDER, from)) >= 0) {
            sb.append(format, from, at).append(args[used++]);
            from = at + PLACEHOLDER.length();
        }
        sb.append(format.substring(from));
        Throwable t = null;
        // A trailing Throwable becomes the trace only if no placeholder used it: ("failed {}", id,
        // ex) fills in id and prints ex, while ("failed {}", ex) puts ex's text in the message and
        // prints no trace.
        if (used < argCount && args[argCount - 1] instanceof Throwable) {
            t = (Throwable) args[argCount - 1];
        }
        log(ADLevel.DEBUG, sb.toString(), t);
    }

    private void log(ADLevel level, String message, Throwable t) {
        if (!isEnabled(level)) {
            return;
        }
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // Local time in the JVM's default zone, to the millisecond.
        pw.print(LocalDateTime.now().format(TIME_FORMAT));
        pw.print(' ');
        pw.print(level);
        pw.print(' ');
        pw.print(name);
        pw.print(" [");
        pw.print(Thread.currentThread().getName());
        pw.print("] ");
        pw.println(message);
        if (t != null) {
            t.printStackTrace(pw);
        }
        pw.flush();
        // One print per message, so lines from different threads don't interleave.
        System.err.print(out);
        System.err.flush();
    }
}
