package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.RequestCookie;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a Cookie request header.
 */
public class CookieUtility {

    /**
     * "a=1; b=\"two\"" gives a -> 1 and b -> two, in header order. Pairs without a name or '=' are
     * skipped; of repeated names the first is kept.
     */
    public static Map<String, RequestCookie> decode(String cookieHeader) {
        Map<String, RequestCookie> cookies = new LinkedHashMap<String, RequestCookie>();
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (!name.isEmpty() && !cookies.containsKey(name)) {
                cookies.put(name, new RequestCookie(name, value));
            }
        }
        return cookies;
    }
}
