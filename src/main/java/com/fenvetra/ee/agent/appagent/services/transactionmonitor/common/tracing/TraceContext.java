package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

/**
 * A W3C trace context: traceparent "00-{32 hex trace id}-{16 hex parent id}-{2 hex flags}" and the
 * vendors' tracestate, which is passed on unchanged.
 */
public class TraceContext {

    public static final String TRACEPARENT_HEADER = "traceparent";
    public static final String TRACESTATE_HEADER = "tracestate";

    /**
     * The header names as argument arrays for reflective header getters.
     */
    public static final Object[] TRACEPARENT_HEADER_OBJECT_ARRAY = {TRACEPARENT_HEADER};
    public static final Object[] TRACESTATE_HEADER_OBJECT_ARRAY = {TRACESTATE_HEADER};

    private static final Pattern TRACEPARENT = Pattern.compile("[0-9a-f]{2}-[0-9a-f]{32}-[0-9a-f]{16}-[0-9a-f]{2}");
    private static final String INVALID_TRACE_ID = "00000000000000000000000000000000";
    private static final String INVALID_PARENT_ID = "0000000000000000";

    private final String traceId;
    private final String parentId;
    private final String flags;
    private final String tracestate;

    private TraceContext(String traceId, String parentId, String flags, String tracestate) {
        this.traceId = traceId;
        this.parentId = parentId;
        this.flags = flags;
        this.tracestate = tracestate;
    }

    /**
     * The context of an incoming traceparent; null when it is not a valid one (version ff, all-zero
     * ids or a wrong form).
     */
    public static TraceContext parse(String traceparent, String tracestate) {
        if (traceparent == null) {
            return null;
        }
        String value = traceparent.trim().toLowerCase(Locale.ROOT);
        if (value.length() < 55 || !TRACEPARENT.matcher(value.substring(0, 55)).matches()
                || (value.length() > 55 && value.charAt(55) != '-') || value.startsWith("ff")) {
            return null;
        }
        String traceId = value.substring(3, 35);
        String parentId = value.substring(36, 52);
        if (INVALID_TRACE_ID.equals(traceId) || INVALID_PARENT_ID.equals(parentId)) {
            return null;
        }
        return new TraceContext(traceId, parentId, value.substring(53, 55), tracestate);
    }

    /**
     * A new trace, sampled.
     */
    public static TraceContext newRoot() {
        return new TraceContext(randomHex(32), randomHex(16), "01", null);
    }

    /**
     * The same trace with a new parent id: the context that this process's next hop carries.
     */
    public TraceContext newChild() {
        return new TraceContext(traceId, randomHex(16), flags, tracestate);
    }

    public String getTraceparent() {
        return "00-" + traceId + "-" + parentId + "-" + flags;
    }

    public String getTracestate() {
        return tracestate;
    }

    public String getTraceId() {
        return traceId;
    }

    private static String randomHex(int length) {
        StringBuilder hex = new StringBuilder(length);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        while (hex.length() < length) {
            String part = String.format("%016x", random.nextLong());
            hex.append(part, 0, Math.min(16, length - hex.length()));
        }
        return hex.toString();
    }

    @Override
    public String toString() {
        return getTraceparent();
    }
}
