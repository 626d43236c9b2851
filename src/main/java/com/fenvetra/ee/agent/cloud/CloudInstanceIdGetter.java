package com.fenvetra.ee.agent.cloud;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the cloud's metadata service which instance this host is.
 */
public class CloudInstanceIdGetter {

    public static final String CLOUD_INSTANCE_ID_KEY = "cloudInstanceId";
    public static final String INSTANCE_ID_PATH = "/latest/meta-data/instance-id";
    private static final int TIMEOUT_MILLIS = 2000;

    private static final IADLogger logger = ADLoggerFactory.getLogger(CloudInstanceIdGetter.class);

    private final String metadataBaseUrl;

    /**
     * A null or empty base URL means there is no metadata service to ask.
     */
    public CloudInstanceIdGetter(String metadataBaseUrl) {
        this.metadataBaseUrl = metadataBaseUrl;
    }

    /**
     * [CLOUD_INSTANCE_ID_KEY, id] from the metadata service, or an empty list when there is no
     * service or on any failure. The list may be changed by the caller.
     */
    public List<String> getCloudInstanceIdSafe() {
        List<String> result = new ArrayList<String>();
        if (StringOperations.isEmpty(metadataBaseUrl)) {
            return result;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(metadataBaseUrl + INSTANCE_ID_PATH).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    logger.warn("Cloud metadata service answered " + status + " for the instance id");
                    return result;
                }
                String id;
                try (InputStream in = connection.getInputStream()) {
                    id = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
                if (id.isEmpty()) {
                    logger.warn("Cloud metadata service gave an empty instance id");
                    return result;
                }
                result.add(CLOUD_INSTANCE_ID_KEY);
                result.add(id);
            } finally {
                connection.disconnect();
            }
        } catch (Throwable t) {
            logger.warn("Unable to get the cloud instance id from " + metadataBaseUrl + ": " + t);
        }
        return result;
    }
}
