package com.fenvetra.ee.controller.api.util;

import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads pairs from one flat string of alternating names and values joined by a separator.
 */
public class NameValuePairConverter {

    private final String separator;

    public NameValuePairConverter(String separator) {
        this.separator = separator;
    }

    /**
     * "a___1___b___2" with "___" gives (a, 1) and (b, 2). A trailing name without a value is
     * dropped; null or an empty string gives no pairs.
     */
    public NameValuePair[] parseNameValuePairs(String nameValues) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (StringOperations.isNotEmpty(nameValues)) {
            String[] parts = StringRegexOperations.split(nameValues, separator);
            for (int i = 0; i + 1 < parts.length; i += 2) {
                pairs.add(new NameValuePair(parts[i], parts[i + 1]));
            }
        }
        return pairs.toArray(new NameValuePair[0]);
    }
}
