/*
 * Builds the pod URL from values in the inherited APIProperties map, then a GET carrying the token
 * and the base class's timeouts, and a client whose trust store holds only the certificates from
 * the file named under "ca.crt". setTarget must run before createRequest, which reads the target
 * it sets.
 */
package com.fenvetra.ee.agent.util.container.kubeapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContexts;

/**
 * Asks the Kubernetes API server for the agent's own pod, with the service account's bearer token,
 * trusting only the certificates of the service account's ca.crt.
 */
public class KubeAPIConnector extends APIConnector {

    private static final String TARGET_FORMAT = "https://%s:%s/api/v1/namespaces/%s/pods/%s";

    public KubeAPIConnector(Map<String, String> props) {
        super(props);
    }

    @Override
    protected void setTarget() {
        // The same keys ContainerInfoKubeApiService stores: env name, system property, then file name.
        String namespace = APIProperties.get("APPDYNAMICS_POD_NAMESPACE");
        // The first of the three keys that has a value wins; if none does, "null" is formatted
        // into the path.
        if (namespace == null) {
            namespace = APIProperties.get("appdynamics.pod.namespace");
            if (namespace == null) namespace = APIProperties.get("namespace");
        }
        this.target = String.format(TARGET_FORMAT, APIProperties.get("KUBERNETES_SERVICE_HOST"),
                APIProperties.get("KUBERNETES_SERVICE_PORT"), namespace, APIProperties.get("HOSTNAME"));
    }

    @Override
    protected void createRequest() {
        this.request = new HttpGet(this.target);
        this.request.setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + APIProperties.get("token"));
        this.request.setConfig(RequestConfig.custom().setConnectTimeout(this.connectionTimeout).setSocketTimeout(this.readTimeout).build());
    }

    /**
     * @return null when the ca.crt file cannot be read as X.509 certificates
     */
    @Override
    protected CloseableHttpClient createHttpClient() {
        List<Header> headerList = new ArrayList<>();
        headerList.add(new BasicHeader(HttpHeaders.ACCEPT, "application/json"));
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty store, so only the certificates added below are
            // trusted, not the JVM's default ones.
            trustStore.load(null, null);
            try (InputStream in = new FileInputStream(APIProperties.get("ca.crt"))) {
                int i = 0;
                // A file with several PEM blocks gives several certificates, stored under the
                // aliases ca0, ca1 and so on.
                for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    trustStore.setCertificateEntry("ca" + i++, certificate);
                }
            }
            SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
            return HttpClients.custom()
                    .setDefaultHeaders(headerList)
                    .setSSLContext(sslContext)
                    .build();
        } catch (Exception e) {
            // Key store and SSL context errors end here as well, not only an unreadable file; the
            // full stack trace is logged.
            logger.error("Cannot trust " + APIProperties.get("ca.crt") + " : " + e.getMessage(), e);
            return null;
        }
    }
}
