package com.fenvetra.ee.agent.util.transactionmonitor;

/**
 * The state an entry interceptor's begin callback hands to its end callback: a Byte of flags
 * saying what the call owns and so must end or remove at its end: the business transaction it
 * started (1) and the request context its correlation header set up (2). Null owns nothing.
 */
public class InterceptorStateUtils {

    public static final byte OWNS_TRANSACTION = 1;
    public static final byte OWNS_REQUEST_CONTEXT = 2;

    /**
     * The state with the request context flag added when ownsRequestContext; a state that is not
     * ours counts as owning nothing.
     */
    public static Object mergeStatus(Object state, boolean ownsRequestContext) {
        byte flags = flags(state);
        if (ownsRequestContext) {
            flags |= OWNS_REQUEST_CONTEXT;
        }
        return flags == 0 ? null : Byte.valueOf(flags);
    }

    public static boolean ownsTransaction(Object state) {
        return (flags(state) & OWNS_TRANSACTION) != 0;
    }

    public static boolean ownsRequestContext(Object state) {
        return (flags(state) & OWNS_REQUEST_CONTEXT) != 0;
    }

    private static byte flags(Object state) {
        return state instanceof Byte ? (Byte) state : 0;
    }
}
