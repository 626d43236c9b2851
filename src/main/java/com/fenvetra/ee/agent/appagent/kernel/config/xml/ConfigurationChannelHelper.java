package com.fenvetra.ee.agent.appagent.kernel.config.xml;

import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.util.string.StringOperations;

public class ConfigurationChannelHelper {

    /**
     * The configured node reuse prefix without surrounding blanks, or null when none is set.
     */
    public static String getNodeReusePrefix(AgentSystemProperties agentSystemProperties) {
        String prefix = agentSystemProperties.getNodeReusePrefix();
        if (prefix == null) {
            return null;
        }
        prefix = prefix.trim();
        return StringOperations.isEmpty(prefix) ? null : prefix;
    }
}
