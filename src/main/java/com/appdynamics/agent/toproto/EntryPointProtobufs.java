/*
 * Translates one controller transaction-detection config into a protobuf
 * TransactionMatchPointConfig and appends it to a PHP agent TransactionConfig builder. Each public
 * method only fixes the entry point type and passes everything to add. add copies the discovery
 * flag and every custom rule in the controller's order. Calling several of the methods on one
 * builder appends one match point per non-null config.
 */
package com.appdynamics.agent.toproto;

import appdynamics.pb.EPType;
import appdynamics.pb.PHPAgentProtobufs;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;

/**
 * Adds the controller's transaction detection of one PHP entry point type to the PHP agents'
 * transaction config. A null config (none from the controller) adds nothing.
 */
public class EntryPointProtobufs {

    /**
     * Each call appends one more match point. Calling this twice with the same config therefore
     * gives two PHP_WEB entries.
     */
    public static void addNormalTransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_WEB, config);
    }

    public static void addMVCTransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_MVC, config);
    }

    public static void addDrupalTransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_DRUPAL, config);
    }

    public static void addWordpressTransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_WORDPRESS, config);
    }

    public static void addCLITransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_CLI, config);
    }

    public static void addWebServiceTransactionMatchPointConfigToTransactionConfigBuilder(
            PHPAgentProtobufs.TransactionConfig.Builder builder, TransactionMatchPointConfig config) {
        add(builder, EPType.EntryPointType.PHP_WEB_SERVICE, config);
    }

    private static void add(PHPAgentProtobufs.TransactionConfig.Builder builder, EPType.EntryPointType type,
                            TransactionMatchPointConfig config) {
        // A null config leaves the builder untouched, so the agent gets no match point for this
        // type at all rather than an empty one.
        if (config == null) {
            return;
        }
        // The entry point type is stored by its protobuf number, not by its name.
        PHPAgentProtobufs.TransactionMatchPointConfig.Builder matchPoint = PHPAgentProtobufs.TransactionMatchPointConfig
                .newBuilder().setEntryPointType(type.getNumber()).setDiscoveryEnabled(config.isDiscoveryEnabled());
        // Rules keep the controller's list order. Priority is copied onto each rule but is not
        // used to sort them.
        for (TransactionMatchPointConfig.CustomRule rule : config.getCustomRules()) {
            // Priority and the excluded flag are set on every rule. Only the three string fields
            // below may stay unset.
            PHPAgentProtobufs.MatchRule.Builder matchRule = PHPAgentProtobufs.MatchRule.newBuilder()
                    .setPriority(rule.getPriority()).setExcluded(rule.isExcluded());
            // proto setters take no null: a field the controller left out stays unset
            if (rule.getName() != null) {
                matchRule.setName(rule.getName());
            }
            if (rule.getMatchType() != null) {
                matchRule.setMatchType(rule.getMatchType());
            }
            if (rule.getMatchValue() != null) {
                matchRule.setMatchValue(rule.getMatchValue());
            }
            // The rule builder is added as it stands, with only the fields that were non-null.
            matchPoint.addCustomRules(matchRule);
        }
        // The match point is appended after all its rules, so a config with no custom rules still
        // adds a match point carrying just the type and the discovery flag.
        builder.addMatchPointConfigs(matchPoint);
    }
}
