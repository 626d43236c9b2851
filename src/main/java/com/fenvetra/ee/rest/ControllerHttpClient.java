/*
 * Builds one Apache HttpClient per instance from the controller settings and posts objects to the
 * controller as JSON. The constructor fixes the base URL and the client. post serializes the body
 * with a shared Jackson mapper and sends it. It turns a non-2xx status, an I/O error or a parse
 * error into a logged null, so its callers here (registration and metric upload) only need a null
 * check.
 */
package com.fenvetra.ee.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fenvetra.ee.agent.log4j.CommonsLog4JFactoryAdapter;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.httpclient.HttpClientUtils;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The agent's one way to the controller: JSON over HTTP POST to paths under the controller's base
 * URL, http(s)://host:port from the settings.
 */
public class ControllerHttpClient {

    /**
     * Both properties are read once, when the client is built; changing them later does not affect
     * an existing instance.
     */
    public static final String CONNECT_TIMEOUT_PROPERTY = "appdynamics.controller.connect.timeout";
    public static final String SOCKET_TIMEOUT_PROPERTY = "appdynamics.controller.socket.timeout";
    private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 5000;
    private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 10000;

    private static final IADLogger logger = ADLoggerFactory.getLogger(ControllerHttpClient.class);

    /**
     * Null fields are left out of the JSON. An object with no readable properties is written as {}
     * instead of failing.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private final String baseUrl;
    private final CloseableHttpClient httpClient;

    public ControllerHttpClient(AgentSystemProperties settings) {
        this.baseUrl = (settings.isControllerSslEnabled() ? "https://" : "http://") + settings.getControllerHost() + ":"
                + settings.getControllerPort();
        // A failure here throws IllegalStateException out of the constructor, whereas post never
        // throws.
        this.httpClient = createHttpClient(settings.isControllerSslEnabled());
    }

    /**
     * Sends the body as JSON and gives the controller's JSON answer; null on any failure (logged),
     * never throwing.
     */
    public JsonNode post(String path, Object body) {
        try {
            HttpPost post = new HttpPost(baseUrl + path);
            // Serialization happens inside the try, so a body that Jackson cannot write also ends
            // as a logged null.
            post.setEntity(new StringEntity(mapper.writeValueAsString(body), ContentType.APPLICATION_JSON));
            // try-with-resources closes the response, which releases its connection back to the
            // client.
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status is checked, so the entity is consumed in both
                // cases. A missing entity counts as an empty string.
                String answer = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    logger.warn("Controller answered " + status + " to " + path);
                    return null;
                }
                return mapper.readTree(answer);
            }
        } catch (Throwable t) {
            logger.warn("Unable to send " + path + " to the controller at " + baseUrl + ": " + t);
            return null;
        }
    }

    /**
     * Built while the commons-logging bridge is set, so HttpClient's logging goes to the agent's
     * log. Timeouts are read from system properties (ms).
     */
    private static CloseableHttpClient createHttpClient(boolean sslEnabled) {
        // The bridge is set before anything creates HttpClient loggers. It is undone in finally
        // even when building fails, so it is only temporary.
        CommonsLog4JFactoryAdapter.setupTemporaryFactoryForLog4jBridge();
        try {
            Properties properties = System.getProperties();
            // 5000 ms for connect and 10000 ms for socket are the defaults passed in with each
            // property name.
            int connectTimeout = HttpClientUtils.getInteger(CONNECT_TIMEOUT_PROPERTY, DEFAULT_CONNECT_TIMEOUT_MILLIS, properties, logger);
            int socketTimeout = HttpClientUtils.getInteger(SOCKET_TIMEOUT_PROPERTY, DEFAULT_SOCKET_TIMEOUT_MILLIS, properties, logger);
            // The connect timeout also bounds the wait for a connection from the client's pool.
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(connectTimeout)
                    .setConnectionRequestTimeout(connectTimeout)
                    .setSocketTimeout(socketTimeout)
                    .build();
            HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(config);
            if (sslEnabled) {
                // SSLContext.getDefault uses the JVM's default key and trust stores.
                SSLContext context = SSLContext.getDefault();
                // Only the one protocol picked from those the JDK supports is enabled. If the pick
                // is null, the socket factory's default protocols apply.
                String protocol = HttpClientUtils.getMostSecureCompatibleProtocol(
                        context.getSupportedSSLParameters().getProtocols(), logger);
                if (HttpClientUtils.isProtocolUnsafe(protocol)) {
                    logger.warn("The most secure TLS protocol this JDK offers, " + protocol + ", is deprecated");
                }
                // The library's default verifier checks the server certificate against the host
                // name.
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(context,
                        protocol == null ? null : new String[]{protocol}, null,
                        SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
            }
            return builder.build();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the controller's HTTP client", e);
        } finally {
            CommonsLog4JFactoryAdapter.restoreExistingFactoryForLog4jBridge();
        }
    }
}
