package com.fenvetra.ee.agent.util.container.clusteragentapi;

import com.fenvetra.ee.agent.util.container.APIConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;

public class ClusterAgentAPIConnector extends APIConnector {

    private static final String TARGET_FORMAT = "http://%s/containerid";
    private static final String POD_NAME_PARAM = "podname";
    private static final String CONTAINER_NAME_PARAM = "containername";
    private static final String NAMESPACE_PARAM = "namespace";

    /**
     * Runs none of the hooks, leaving the target, request and client unset until supplied; only
     * the request and client have setters.
     */
    protected ClusterAgentAPIConnector() {
        super();
    }

    public ClusterAgentAPIConnector(Map<String,String> props){
        super(props);
    }

    @Override
    protected void setTarget(){
        // Read under the env var name, else under the system property name, as checkAndInitProp
        // stores it under whichever supplied it.
        String service = APIProperties.get("APPDYNAMICS_CONTAINERINFO_FETCH_SERVICE");
        if(service==null) service = APIProperties.get("appdynamics.containerinfo.fetch.service");
        this.target = String.format(TARGET_FORMAT, service);
    }

    @Override
    protected void createRequest(){

        // Looks up the same keys the service stores: the env name, then the system property name,
        // then, for the namespace, the file name "namespace".
        String containerName = APIProperties.get("APPDYNAMICS_CONTAINER_NAME");
        if(containerName==null) containerName = APIProperties.get("appdynamics.container.name");
        String namespace = APIProperties.get("APPDYNAMICS_POD_NAMESPACE");
        if(namespace==null){
            namespace = APIProperties.get("appdynamics.pod.namespace");
            if(namespace==null) namespace = APIProperties.get("namespace");
        }
        this.request = new HttpGet(this.target);

        try {
            // The `HOSTNAME` value is sent as the pod name.
            URI uri = new URIBuilder(this.request.getURI())
                    .addParameter(POD_NAME_PARAM,APIProperties.get("HOSTNAME"))
                    .addParameter(CONTAINER_NAME_PARAM, containerName)
                    .addParameter(NAMESPACE_PARAM, namespace)
                    .build();
            this.request.setURI(uri);
            // With the defaults this is a 5000 ms connect timeout and a 60000 ms socket timeout.
            // If the URI build throws, neither the parameters nor this config are applied.
            request.setConfig(RequestConfig.custom().setConnectTimeout(this.connectionTimeout).setSocketTimeout(this.readTimeout).build());

        } catch (URISyntaxException e) {
            logger.error(e.getMessage(),e);
        }

    }

    @Override
    protected CloseableHttpClient createHttpClient(){
        List<Header> headerList = new ArrayList<>();
        headerList.add(new BasicHeader(HttpHeaders.ACCEPT,"application/json"));
        headerList.add(new BasicHeader(HttpHeaders.CONTENT_TYPE,"application/json"));

        return HttpClients.custom()
                .setDefaultHeaders(headerList)
                .build();
    }

}
