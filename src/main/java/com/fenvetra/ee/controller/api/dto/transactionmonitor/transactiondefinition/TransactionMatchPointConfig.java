package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The controller's transaction detection for one entry point type: automatic discovery on or off,
 * and custom rules, each naming the transaction of the requests whose value matches (or excluding
 * them).
 */
@Data
public class TransactionMatchPointConfig {
    private boolean discoveryEnabled = true;
    private List<CustomRule> customRules = new ArrayList<CustomRule>();

    @Data
    public static class CustomRule {
        private String name;
        private int priority;
        private boolean excluded;
        private String matchType;
        private String matchValue;
    }
}
