/*
 * Holds the on/off switch for OpenAI metrics as a node property and passes each change to the
 * reporter. The constructor registers the object with the config manager, which calls
 * enableOpenAIMetrics with the enable-openai-metrics value. Readers poll isOpenAIMetricsEnabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "OpenAIMetricsConfiguration")
public class OpenAIMetricsConfiguration {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIMetricsConfiguration");

    private final static String OPENAI_METRICS_ENABLED = "enable-openai-metrics";

    private final static boolean OPENAI_METRICS_ENABLED_DEFAULT = false;

    /**
     * Volatile, so a value set by the config callback is seen by other threads that read it
     * through isOpenAIMetricsEnabled.
     */
    private volatile boolean openAIMetricsEnabled = false;

    /**
     * OpenAIMetric reporter
     */
    private final OpenAIMetricsReporter openAIMetricsReporter;

    @Inject
    public OpenAIMetricsConfiguration(IConfigManager configManager, OpenAIMetricsReporter openAIMetricsReporter) {
        configManager.registerConfigPropertyChangeListener(this);
        this.openAIMetricsReporter = openAIMetricsReporter;
    }

    public boolean isOpenAIMetricsEnabled() {
        return openAIMetricsEnabled;
    }

    @NodeProperty(key = OPENAI_METRICS_ENABLED, description = "enable or disable openai metrics", defaultValue = "false")
    public void enableOpenAIMetrics(boolean val) {
        // Acts only on a change, so a repeated value neither logs nor calls the reporter. Because
        // the field starts false, a first push of false does nothing, while true logs and forwards
        // true.
        if (openAIMetricsEnabled != val) {
            logger.info("Setting " + OPENAI_METRICS_ENABLED + " to " + val);
            this.openAIMetricsEnabled = val;
            openAIMetricsReporter.updateMetricsConfiguration(openAIMetricsEnabled);
        }
    }
}
