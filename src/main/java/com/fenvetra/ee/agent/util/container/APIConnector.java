/*
 * Fetches one response body from a container-info HTTP API, with retries. The constructor stores
 * the properties and sets the default timeouts. It then calls the subclass hooks `setTarget`,
 * `createRequest` and `createHttpClient` in that order, so the request can be built from the
 * target and the timeouts. `executeRequest` makes up to three attempts through
 * `executeHttpRequest`, waiting longer after each failure. A body is kept only for an accepted
 * status. The shared client is closed after an accepted status or after the last attempt, so a
 * connector serves one round of requests.
 */
package com.fenvetra.ee.agent.util.container;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public abstract class APIConnector {

    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.container.APIConnector");
    protected static final String API_CONN_INIT = "Api-Rest-001 : Apache HTTP client connection properties = { " +
            "connectTimeout=%s , readTimeout=%s } to API Service for fetching container-id";
    protected CloseableHttpClient httpClient;
    protected HttpRequestBase request;

    protected int connectionTimeout;
    protected int readTimeout;
    protected Map<String, String> APIProperties;
    protected String target;

    protected static final int MAX_ATTEMPTS = 3;
    protected static final long FIVE_SECONDS = 5000;
    /**
     * A 401 or 403 counts as accepted: its body ends the retries and is returned just like a 200
     * body.
     */
    protected static final Set<Integer> ACCEPTABLE_RESPONSE_CODES = new HashSet<>(Arrays.asList(200,401,403));

    protected APIConnector(){
    }

    public APIConnector(Map<String, String> props){
        this.APIProperties = props;
        // Timeouts must be set before `createRequest`, which copies them into the request config,
        // and the target must be set before it too, since the request URI is built from it.
        this.initConnectorProperties();
        this.setTarget();
        this.createRequest();
        this.httpClient = createHttpClient();
    }

    public void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    public void initConnectorProperties(){
        this.connectionTimeout=(int) FIVE_SECONDS;
        // The cast binds to `FIVE_SECONDS` before the multiply, so this is 5000 * 12 = 60000 ms.
        this.readTimeout=(int) FIVE_SECONDS*12;
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    public void setHttpClient(CloseableHttpClient client) {
        this.httpClient = client;
    }

    public String getTarget(){
        return this.target;
    }

    protected abstract void setTarget(); //should set the target parameter according to the use case
    protected abstract void createRequest();
    protected abstract CloseableHttpClient createHttpClient();

    /**
     * executes the httprequest to API service and returns the response.
     *
     * @return the entity from the API call response if runs successfully
     */

    public String executeRequest(){
        String responseString = null;
        // With every attempt failing, the waits are 5000 ms after attempt 1 and 10000 ms after
        // attempt 2, none after attempt 3, and the result is null.
        for (int currentAttempt = 1; currentAttempt<=MAX_ATTEMPTS; currentAttempt++){
            responseString =executeHttpRequest(currentAttempt);
            if(responseString!=null) break;
            if(currentAttempt!=MAX_ATTEMPTS){
                try {
                    Thread.sleep(FIVE_SECONDS*currentAttempt);
                } catch (InterruptedException e) {
                    // An interrupt ends the attempts and is kept for the caller.
                    logger.error(e.getMessage(),e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        return responseString;
    }

    /**
     * One call; returns the body only when the status is in `ACCEPTABLE_RESPONSE_CODES`, otherwise
     * null.
     */
    public String executeHttpRequest(int currentAttempt){
        boolean retry=true;
        CloseableHttpResponse response = null;

        URI uri = request.getURI();
        String responseString = null;
        logger.info( "Executing request (attempt: "+currentAttempt+") " + target);
        logger.info(String.format(API_CONN_INIT, connectionTimeout, readTimeout));
        try {
            // The host, port and scheme come from the request URI, so the target chosen in
            // `setTarget` decides where the call goes.
            response = this.httpClient.execute(new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()), request);
            try {
                int code = response.getStatusLine().getStatusCode();
                final HttpEntity entity = response.getEntity();
                responseString = EntityUtils.toString(entity, "UTF-8");
                logger.info("Response code: " + code);
                logger.info("Response from Api: " + responseString);
                retry = !ACCEPTABLE_RESPONSE_CODES.contains(code);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } catch (ParseException e) {
                logger.error(e.getMessage(), e);
            } finally {
                response.close();
            }
        }catch (Exception e){
            logger.error(e.getMessage(), e);
        }finally {
            try {
                // `retry` stays true after any exception or unaccepted status, so a body read in
                // those cases is dropped.
                if(retry) responseString=null;
                // After this close, later calls on this connector run against a closed client.
                if(!retry || currentAttempt==MAX_ATTEMPTS) this.httpClient.close();
            } catch (IOException e) {
                logger.error(e.getMessage(),e);
            }
        }
        return responseString;
    }
}
