package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Masks values whose names look secret (password, key, token, secret, ...) before the agent sends
 * them anywhere. A name looks secret when it contains one of the words, in any case, e.g.
 * "db.password", "AWS_SECRET_ACCESS_KEY", "apiKey".
 */
@Singleton
public class SensitiveDataScrubber {

    public static final String MASK = "****";

    private static final String[] SECRET_WORDS = {"password", "passwd", "secret", "token", "key", "credential", "auth"};

    private static final IADLogger logger = ADLoggerFactory.getLogger(SensitiveDataScrubber.class);

    @Inject
    public SensitiveDataScrubber() {
    }

    /**
     * Masks, in place, the value of each "-Dname=value" VM argument whose name looks secret.
     */
    public void scrubSystemProperties(String[] vmArgs) {
        for (int i = 0; i < vmArgs.length; i++) {
            String arg = vmArgs[i];
            int equals = arg.indexOf('=');
            if (arg.startsWith("-D") && equals > 2 && isSecret(arg.substring(2, equals))) {
                vmArgs[i] = arg.substring(0, equals + 1) + MASK;
            }
        }
    }

    /**
     * Masks, in place, the value of each entry whose name looks secret.
     */
    public void scrubDataMap(Map<String, String> data, SensitiveDataConfig.Type type) {
        int masked = 0;
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (isSecret(entry.getKey())) {
                entry.setValue(MASK);
                masked++;
            }
        }
        logger.debug("Masked " + masked + " of " + data.size() + " " + type);
    }

    /**
     * Masks the password of the URL's user info and the value of each query parameter whose name
     * looks secret: "http://u:pw@h/p?token=t&q=1" gives "http://u:****@h/p?token=****&q=1".
     */
    public String scrubURL(String url) {
        if (url == null) {
            return null;
        }
        String result = url;
        int scheme = result.indexOf("://");
        if (scheme >= 0) {
            int hostStart = scheme + 3;
            int at = result.indexOf('@', hostStart);
            int pathStart = indexOfAny(result, "/?#", hostStart);
            int colon = result.indexOf(':', hostStart);
            if (at >= 0 && (pathStart < 0 || at < pathStart) && colon >= 0 && colon < at) {
                result = result.substring(0, colon + 1) + MASK + result.substring(at);
            }
        }
        int query = result.indexOf('?');
        if (query < 0) {
            return result;
        }
        int fragment = result.indexOf('#', query);
        String end = fragment < 0 ? "" : result.substring(fragment);
        String[] params = result.substring(query + 1, fragment < 0 ? result.length() : fragment).split("&", -1);
        StringBuilder sb = new StringBuilder(result.substring(0, query + 1));
        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            int equals = param.indexOf('=');
            if (equals > 0 && isSecret(param.substring(0, equals))) {
                param = param.substring(0, equals + 1) + MASK;
            }
            sb.append(i == 0 ? "" : "&").append(param);
        }
        return sb.append(end).toString();
    }

    private static boolean isSecret(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String word : SECRET_WORDS) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static int indexOfAny(String s, String chars, int from) {
        for (int i = from; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }
}
