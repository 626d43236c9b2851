/*
 * Sets five fixed keys in the thread context of each of three logging libraries when a transaction
 * starts, and removes them when it ends. The values come from the configuration channel and the
 * current transaction context. Failure counts and give-up flags are kept per context class loader
 * in weak synchronized maps, so a library that is missing under one application's loader stops
 * being tried only for that loader. reset clears these maps, so every loader starts counting
 * again.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class EnrichedLogMetadataInjectionManager extends LogGuidInjectionManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.EnrichedLogGuidInjectionManager");

    /**
     * Index i of this array is paired with mdcValues[i] from populateMdcValues, so the two orders
     * must change together.
     */
    private final String mdcKeys[];

    IConfigurationChannel configurationChannel;

    /**
     * Holds one failure counter per context class loader and per library; each counter is created
     * at zero on that loader's first onStart.
     */
    protected final Map<ClassLoader, AtomicInteger> log4jFailCountMap;
    protected final Map<ClassLoader, AtomicInteger> slf4jFailCountMap;
    protected final Map<ClassLoader, AtomicInteger> log4j2FailCountMap;
    /**
     * Once a flag is true for a loader, onStart and onEnd stop calling that library under that
     * loader until reset.
     */
    protected Map<ClassLoader, AtomicBoolean> skipLog4jMap;
    protected Map<ClassLoader, AtomicBoolean> skipSlf4jMap;
    protected Map<ClassLoader, AtomicBoolean> skipLog4j2Map;
    private boolean enabled;

    public EnrichedLogMetadataInjectionManager(IConfigurationChannel configurationChannel) {
        super();
        this.configurationChannel = configurationChannel;
        enabled = false;
        mdcKeys = new String[5];
        mdcKeys[0] = "appd_app_name";
        mdcKeys[1] = "appd_tier_name";
        mdcKeys[2] = "appd_node_id";
        mdcKeys[3] = "appd_bt_id";
        mdcKeys[4] = "appd_request_guid";
        log4jFailCountMap = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicInteger>());
        slf4jFailCountMap = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicInteger>());
        log4j2FailCountMap = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicInteger>());
        skipLog4jMap = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicBoolean>());
        skipSlf4jMap = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicBoolean>());
        skipLog4j2Map = createSynchronisedMap(new WeakHashMap<ClassLoader, AtomicBoolean>());
    }

    /**
     * Replaces the base class's single-key tagging with five keys, and does not call it.
     */
    @Override
    public void onStart(ICurrentTransactionContext currentTransactionContext) {
        String[] mdcValues = new String[5];
        populateMdcValues(mdcValues, currentTransactionContext);

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        AtomicInteger log4jFailCount = initialiseAndGetInt(log4jFailCountMap, cl);
        AtomicInteger slf4jFailCount = initialiseAndGetInt(slf4jFailCountMap, cl);
        AtomicInteger log4j2FailCount = initialiseAndGetInt(log4j2FailCountMap, cl);
        AtomicBoolean skipLog4j = initialiseAndGetBool(skipLog4jMap, cl);
        AtomicBoolean skipSlf4j = initialiseAndGetBool(skipSlf4jMap, cl);
        AtomicBoolean skipLog4j2 = initialiseAndGetBool(skipLog4j2Map, cl);

        // The skip flag is checked again on each pass, so once it trips the remaining keys are not
        // tried. For example, with log4j absent, the first onStart fails all five keys with counts
        // 1 to 5 and nothing is skipped. The next onStart fails its first key, the count reaches
        // 6, the message reads "after 6 failures" and the loop ends.
        for (int i = 0; !skipLog4j.get() && i < 5; i++) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(log4jInjector, mdcKeys[i], mdcValues[i]);
            if (!result) {
                if (checkFailureAndIncrement(log4jFailCount)) {
                    // The AtomicInteger is formatted through toString, which gives its current
                    // count.
                    String msg = String.format(LOGGER_FORMAT, "log4j", log4jFailCount);
                    logger.info(msg);
                    skipLog4j.set(true);
                }
            }
        }
        for (int i = 0; !skipSlf4j.get() && i < 5; i++) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(slf4jInjector, mdcKeys[i], mdcValues[i]);
            if (!result) {
                if (checkFailureAndIncrement(slf4jFailCount)) {
                    String msg = String.format(LOGGER_FORMAT, "slf4j", slf4jFailCount);
                    logger.info(msg);
                    skipSlf4j.set(true);
                }
            }
        }
        for (int i = 0; !skipLog4j2.get() && i < 5; i++) {
            boolean result = EnrichedLogGuidInjectionReflector.safeTag(log4j2Injector, mdcKeys[i], mdcValues[i]);
            if (!result) {
                if (checkFailureAndIncrement(log4j2FailCount)) {
                    String msg = String.format(LOGGER_FORMAT, "log4j2", log4j2FailCount);
                    logger.info(msg);
                    skipLog4j2.set(true);
                }
            }
        }
    }

    /**
     * Uses the same per-loader skip flags as onStart, so a skipped library is never untagged, and
     * untag failures are not counted. A loader that onStart never saw gets a fresh false flag, so
     * removal is attempted for it.
     */
    @Override
    public void onEnd() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        AtomicBoolean skipLog4j = initialiseAndGetBool(skipLog4jMap, cl);
        AtomicBoolean skipSlf4j = initialiseAndGetBool(skipSlf4jMap, cl);
        AtomicBoolean skipLog4j2 = initialiseAndGetBool(skipLog4j2Map, cl);

        if (!skipLog4j.get()) {
            for (int i = 0; i < 5; i++) {
                EnrichedLogGuidInjectionReflector.safeUnTag(log4jInjector, mdcKeys[i]);
            }
        }
        if (!skipSlf4j.get()) {
            for (int i = 0; i < 5; i++) {
                EnrichedLogGuidInjectionReflector.safeUnTag(slf4jInjector, mdcKeys[i]);
            }
        }
        if (!skipLog4j2.get()) {
            for (int i = 0; i < 5; i++) {
                EnrichedLogGuidInjectionReflector.safeUnTag(log4j2Injector, mdcKeys[i]);
            }
        }
    }

    /**
     * Clearing the maps rather than zeroing the entries means the next onStart for each loader
     * creates new counters at 0 and new flags at false.
     */
    @Override
    public void reset() {
        log4jFailCountMap.clear();
        slf4jFailCountMap.clear();
        log4j2FailCountMap.clear();
        skipLog4jMap.clear();
        skipSlf4jMap.clear();
        skipLog4j2Map.clear();
    }

    /**
     * Index 3 stays an empty string unless a transaction exists and is registered; the other
     * values are read unconditionally.
     */
    private void populateMdcValues(String[] mdcValues, ICurrentTransactionContext currentTransactionContext) {
        mdcValues[0] = configurationChannel.getApplicationName();
        mdcValues[1] = configurationChannel.getComponentName();
        mdcValues[2] = String.valueOf(configurationChannel.getNodeID());
        mdcValues[3] = "";
        if (currentTransactionContext.getTransaction() != null && currentTransactionContext.getTransaction().isRegistered()) {
            mdcValues[3] = String.valueOf(currentTransactionContext.getTransaction().getId());
        }
        mdcValues[4] = currentTransactionContext.getRequestGUID();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Logs only when the value actually changes; setting the same value again is silent.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            if (enabled) {
                logger.info("Enriched log metadata injection enabled");
            } else {
                logger.info("Enriched log metadata injection disabled");
            }
        }
        this.enabled = enabled;
    }

    private <K, V> Map<K, V> createSynchronisedMap(WeakHashMap<K, V> map) {
        return Collections.synchronizedMap(map);
    }

    /**
     * Returns the loader's counter, storing a new zero counter on first use so that later calls
     * share it.
     */
    private AtomicInteger initialiseAndGetInt(Map<ClassLoader, AtomicInteger> map, ClassLoader classloader) {
        if (map.containsKey(classloader)) {
            return map.get(classloader);
        } else {
            AtomicInteger count = new AtomicInteger(0);
            map.put(classloader, count);
            return count;
        }
    }

    /**
     * Follows the same scheme as initialiseAndGetInt, but for flags that start false.
     */
    private AtomicBoolean initialiseAndGetBool(Map<ClassLoader, AtomicBoolean> map, ClassLoader classloader) {
        if (map.containsKey(classloader)) {
            return map.get(classloader);
        } else {
            AtomicBoolean skip = new AtomicBoolean(false);
            map.put(classloader, skip);
            return skip;
        }
    }
}
