/*
 * Sets one request-GUID key, formatted through a shared format string, in the thread context of
 * log4j, SLF4J and Log4j 2 at transaction start, and removes it at transaction end, all through
 * EnrichedLogGuidInjectionReflector. Each library has its own injector descriptor, failure counter
 * and skip flag. After more than five failed tag calls, a library is logged as abandoned and is
 * neither tagged nor untagged until reset. The counters and flags are instance state that every
 * thread and class loader using this manager shares.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.concurrent.atomic.AtomicInteger;

public class LogGuidInjectionManager {

    /**
     * These are slot positions in the reflector's per-loader cache arrays, which have exactly
     * three slots, so adding a library needs a new index and larger arrays.
     */
    public static final int LOG4J_CACHE_INDEX = 0;
    public static final int SLF4J_CACHE_INDEX = 1;
    public static final int LOG4J2_CACHE_INDEX = 2;

    /**************************************************************
     * Log4j MDC interfacing strings
     *************************************************************/
    private static final String LOG4J_MDC_CLASS_NAME = "org.apache.log4j.MDC";
    private static final String LOG4J_MDC_PUT_METHOD_NAME = "put";
    /**
     * log4j 1's MDC.put declares an Object value, so the lookup must use Object.class even though
     * a String is passed.
     */
    private static final Class[] LOG4J_MDC_PUT_METHOD_ARG_TYPES = {String.class, Object.class};
    private static final String LOG4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    /**
     * Each manager instance has its own injectors, but their cache indexes address the reflector's
     * static caches, which all managers share.
     */
    protected final LogGuidInjector log4jInjector = new LogGuidInjector(LOG4J_MDC_CLASS_NAME,
            LOG4J_MDC_PUT_METHOD_NAME, LOG4J_MDC_PUT_METHOD_ARG_TYPES, LOG4J_MDC_REMOVE_METHOD_NAME, LOG4J_MDC_REMOVE_METHOD_ARG_TYPES, LOG4J_CACHE_INDEX);

    /**************************************************************
     * SLF4J MDC interfacing strings
     *************************************************************/
    private static final String SLF4J_MDC_CLASS_NAME = "org.slf4j.MDC";
    private static final String SLF4J_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] SLF4J_MDC_PUT_METHOD_ARG_TYPES = {String.class, String.class};
    private static final String SLF4J_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] SLF4J_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    protected final LogGuidInjector slf4jInjector = new LogGuidInjector(SLF4J_MDC_CLASS_NAME,
            SLF4J_MDC_PUT_METHOD_NAME, SLF4J_MDC_PUT_METHOD_ARG_TYPES, SLF4J_MDC_REMOVE_METHOD_NAME,
            SLF4J_MDC_REMOVE_METHOD_ARG_TYPES, SLF4J_CACHE_INDEX);

    /**************************************************************
     * Log4j 2 MDC interfacing strings
     *************************************************************/
    private static final String LOG4J2_MDC_CLASS_NAME = "org.apache.logging.log4j.ThreadContext";
    private static final String LOG4J2_MDC_PUT_METHOD_NAME = "put";
    private static final Class[] LOG4J2_MDC_PUT_METHOD_ARG_TYPES = {String.class, String.class};
    private static final String LOG4J2_MDC_REMOVE_METHOD_NAME = "remove";
    private static final Class[] LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES = {String.class};

    protected final LogGuidInjector log4j2Injector = new LogGuidInjector(LOG4J2_MDC_CLASS_NAME,
            LOG4J2_MDC_PUT_METHOD_NAME, LOG4J2_MDC_PUT_METHOD_ARG_TYPES, LOG4J2_MDC_REMOVE_METHOD_NAME,
            LOG4J2_MDC_REMOVE_METHOD_ARG_TYPES, LOG4J2_CACHE_INDEX);

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.LogGuidInjectionManager");

    /**
     * The two placeholders take the library name and the failure count.
     */
    protected static final String LOGGER_FORMAT = "No longer attempting to inject BT guid for %s after %s failures.";

    private static final String MDC_KEY = "AD.requestGUID";

    /**
     * These counters pool failures from every class loader, unlike the per-loader maps in the
     * subclass.
     */
    private final AtomicInteger log4jFailCount = new AtomicInteger(0);
    private final AtomicInteger slf4jFailCount = new AtomicInteger(0);
    private final AtomicInteger log4j2FailCount = new AtomicInteger(0);

    /**
     * Once a flag is set, its library is skipped for every thread and loader until reset.
     */
    private boolean skipLog4j = false;
    private boolean skipSlf4j = false;
    private boolean skipLog4j2 = false;

    public void onStart(ICurrentTransactionContext currentTransactionContext) {
        String guid = currentTransactionContext.getRequestGUID();

        // For example, if six transactions each fail to tag log4j, counts 1 to 5 return false, the
        // sixth returns true, "after 6 failures" is logged and log4j is skipped from then on.
        if (!skipLog4j) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(log4jInjector, MDC_KEY, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                if (checkFailureAndIncrement(log4jFailCount)) {
                    String msg = String.format(LOGGER_FORMAT, "log4j", log4jFailCount);
                    logger.info(msg);
                    skipLog4j = true;
                }
            }
        }
        if (!skipSlf4j) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(slf4jInjector, MDC_KEY, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                if (checkFailureAndIncrement(slf4jFailCount)) {
                    String msg = String.format(LOGGER_FORMAT, "slf4j", slf4jFailCount);
                    logger.info(msg);
                    skipSlf4j = true;
                }
            }
        }
        if (!skipLog4j2) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(log4j2Injector, MDC_KEY, String.format(LogGuidInjectionConstants.DEFAULT_FORMAT_STRING, guid));
            if (!result) {
                if (checkFailureAndIncrement(log4j2FailCount)) {
                    String msg = String.format(LOGGER_FORMAT, "log4j2", log4j2FailCount);
                    logger.info(msg);
                    skipLog4j2 = true;
                }
            }
        }
    }

    /**
     * Only untags libraries that are not skipped; safeUnTag logs an untag failure, but it is never
     * counted.
     */
    public void onEnd() {
        if (!skipLog4j) {
            EnrichedLogGuidInjectionReflector.safeUnTag(log4jInjector, MDC_KEY);
        }
        if (!skipSlf4j) {
            EnrichedLogGuidInjectionReflector.safeUnTag(slf4jInjector, MDC_KEY);
        }
        if (!skipLog4j2) {
            EnrichedLogGuidInjectionReflector.safeUnTag(log4j2Injector, MDC_KEY);
        }
    }

    public void reset() {
        log4jFailCount.set(0);
        slf4jFailCount.set(0);
        log4j2FailCount.set(0);
        skipLog4j = false;
        skipSlf4j = false;
        skipLog4j2 = false;
    }

    /**
     * Increments before comparing, so the method first returns true on the sixth failure; callers
     * set their skip flag then and stop calling it.
     */
    protected boolean checkFailureAndIncrement(AtomicInteger failureCount) {
        return (failureCount.incrementAndGet() > 5);
    }
}
