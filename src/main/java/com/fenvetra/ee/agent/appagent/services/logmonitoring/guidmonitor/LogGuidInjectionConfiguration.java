/*
 * Relays the enable-enriched-log-metadata node property to EnrichedLogMetadataInjectionManager.
 * The constructor registers this object with the config manager, which drives the annotated setter
 * with the property value, defaulting to false.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The node property that switches from the request GUID alone to the five enriched metadata keys
 * in the logging libraries' MDC.
 */
@Singleton
@NodePropertyListener(id = "LogGuidInjectionConfiguration")
public class LogGuidInjectionConfiguration {

    private static final String ENRICHED_LOG_METADATA_ENABLED = "enable-enriched-log-metadata";

    private final EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager;

    @Inject
    public LogGuidInjectionConfiguration(IConfigManager configManager,
                                         EnrichedLogMetadataInjectionManager enrichedLogMetadataInjectionManager) {
        this.enrichedLogMetadataInjectionManager = enrichedLogMetadataInjectionManager;
        // Registration comes after the manager field is assigned, so a setter call arriving during
        // registration would find the field set.
        configManager.registerConfigPropertyChangeListener(this);
    }

    @NodeProperty(key = ENRICHED_LOG_METADATA_ENABLED,
            description = "put application, tier, node id, BT id and request GUID into the logging MDC",
            defaultValue = "false")
    public void setEnrichedLogMetadataEnabled(boolean enabled) {
        // Every delivered value is forwarded as is, with no check that it differs from the current
        // one.
        enrichedLogMetadataInjectionManager.setEnabled(enabled);
    }
}
