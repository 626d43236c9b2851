/*
 * Checks how PhpAgentDelegate.constructBackendDiscoveryCfg sorts backend rules, keyed by exit
 * point type, into the lists of the PHP backend definition, and that an empty map still yields a
 * PHP definition.
 */
package com.appdynamics.ee.agent.proxy.php;

import appdynamics.pb.BackendCfg.BackendConfig;
import appdynamics.pb.BackendCfg.BackendRule;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class PhpAgentDelegateTest {

    @Test
    void backendRulesGoToTheExitPointTypeOfTheirExactNameAndOthersAreSkipped() {
        Map<String, List<BackendRule>> rules = new LinkedHashMap<String, List<BackendRule>>();
        // Each rule is named after its key, so the output shows where each one landed; db in lower
        // case and JMS reach no PHP list.
        for (String type : new String[]{"CACHE", "DB", "HTTP", "WEB_SERVICE", "RABBITMQ", "db", "JMS"}) {
            rules.put(type, Collections.singletonList(BackendRule.newBuilder().setName(type).build()));
        }
        PhpAgentDelegate delegate = new PhpAgentDelegate();
        BackendConfig.PHP php = delegate.constructBackendDiscoveryCfg(rules).getPhpDefinition();
        // The regex reduces each rule's protobuf text to its bare name, leaving one bracketed name
        // per list.
        assertEquals("[CACHE] [DB] [HTTP] [WEB_SERVICE] [RABBITMQ]", String.join(" ", "" + php.getCacheBackendConfigList(),
                "" + php.getDbBackendConfigList(), "" + php.getHttpBackendConfigList(), "" + php.getWebServiceBackendConfigList(),
                "" + php.getRabbitmqBackendConfigList()).replaceAll("name: \"(\\w+)\"\\s*", "$1"));
        assertTrue(delegate.constructBackendDiscoveryCfg(Collections.emptyMap()).hasPhpDefinition());
    }
}
