package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * An error page from the controller's configuration: a request whose URI matches it is an error
 * of its transaction. JSON: {"name": "Oops page", "matchType": "EQUALS", "matchPattern": "/error.html"}.
 */
public class ErrorPageConfig {

    public enum MatchType {
        EQUALS, STARTS_WITH, ENDS_WITH, CONTAINS, REGEX
    }

    private final String name;
    private final MatchType matchType;
    private final String matchPattern;
    private final Pattern regex;

    public ErrorPageConfig(String name, MatchType matchType, String matchPattern) {
        this.name = name;
        this.matchType = matchType;
        this.matchPattern = matchPattern;
        this.regex = matchType == MatchType.REGEX ? Pattern.compile(matchPattern) : null;
    }

    /**
     * The configs of a JSON array; an entry without a pattern or with an unknown match type is
     * left out. A missing array gives none.
     */
    public static ErrorPageConfig[] fromJson(JsonNode errorPages) {
        List<ErrorPageConfig> configs = new ArrayList<ErrorPageConfig>();
        if (errorPages != null) {
            for (JsonNode page : errorPages) {
                String pattern = page.path("matchPattern").asText(null);
                String type = page.path("matchType").asText("EQUALS").toUpperCase(Locale.ROOT);
                if (pattern == null) {
                    continue;
                }
                try {
                    configs.add(new ErrorPageConfig(page.path("name").asText(pattern), MatchType.valueOf(type), pattern));
                } catch (RuntimeException e) {
                    // an unknown type or a bad regex: not an error page
                }
            }
        }
        return configs.toArray(new ErrorPageConfig[0]);
    }

    public String getName() {
        return name;
    }

    public boolean isMatch(String uri) {
        if (uri == null) {
            return false;
        }
        switch (matchType) {
            case EQUALS:
                return uri.equals(matchPattern);
            case STARTS_WITH:
                return uri.startsWith(matchPattern);
            case ENDS_WITH:
                return uri.endsWith(matchPattern);
            case CONTAINS:
                return uri.contains(matchPattern);
            default:
                return regex.matcher(uri).matches();
        }
    }
}
