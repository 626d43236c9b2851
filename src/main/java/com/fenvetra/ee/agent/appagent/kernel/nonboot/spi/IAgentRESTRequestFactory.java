/*
 * Declares the factory through which the agent builds typed requests to the controller and reads
 * controller replies back into the same typed objects. Request getters take the controller host,
 * port and an SSL-enabled flag given as a String, plus a logger. Response getters take the HTTP
 * execution response and a logger, and return an object of the matching request interface, so one
 * interface covers both sending and reading a call type. Most response getters declare
 * ResponseReadException for reads that fail. The concrete request and response types come from
 * whichever class implements this factory.
 */
package com.fenvetra.ee.agent.appagent.kernel.nonboot.spi;

import com.fenvetra.ee.agent.commonservices.IResponsePiggyBackObjectHandler;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.rest.ResponseReadException;
import com.fenvetra.ee.rest.controller.request.MarkNodeHistoricalRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentNodeNameRequest;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IFileUploadRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMetricRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.IMultiAppAppWideConfigurationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISnapshotDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentRegistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ISystemAgentReregistrationRequest;
import com.fenvetra.ee.rest.controller.request.spi.ITopSummaryStatsRequest;
import com.fenvetra.ee.rest.controller.request.spi.ITransientEventDataRequest;
import com.fenvetra.ee.rest.controller.request.spi.controller.IFindEntryPointEventControllerDataRequest;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IHttpExecutionResponse;

import java.util.List;

public interface IAgentRESTRequestFactory {

    /**
     * Request getters share one parameter shape: controller host, port, the SSL flag as a String
     * rather than a boolean, and the logger the request writes to.
     */
    IAppAgentConfigurationRequest getAppAgentConfigurationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IMetricRegistrationRequest getMetricRegistrationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IMetricDataRequest getMetricDataRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IBTRegistrationRequest getBTRegistrationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    ISnapshotDataRequest getSnapshotDataRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IEventDataRequest getEventDataRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    ITransientEventDataRequest getTransientEventDataRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    /**
     * Unlike the other request getters, this one takes no SSL flag, so whatever the request does
     * about SSL must come from somewhere other than its parameters.
     */
    ISystemAgentRegistrationRequest getSystemAgentRegistrationRequest(String controllerHost, int controllerPort, ILogger logger);

    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    /**
     * Overload of the reregistration getter that also passes newAgentVersion; the other overload
     * leaves that value to the implementation.
     */
    ISystemAgentReregistrationRequest getSystemAgentReregistrationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, String newAgentVersion, ILogger logger);

    /**
     * The form fields are passed in when the upload request is built, as name-value pairs, and
     * come after the logger in the parameter list.
     */
    IFileUploadRequest getFileUploadRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger, List<NameValuePair> formFields);

    /**
     * Parameter order differs from the other getters: the logger comes first and the SSL flag
     * last, so positional callers must not copy a sibling call.
     */
    ITopSummaryStatsRequest getTopSummaryStatsControllerRequest(ILogger logger, String controllerHost, int controllerPort, String controllerSSLEnabled);

    IAppAgentNodeNameRequest getAppAgentNodeNameRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationRequest(String controllerHost, int controllerPort, String controllerSSLEnabled, ILogger logger);

    /**
     * Returns a concrete class rather than an spi interface, and takes an explicit uri in addition
     * to host, port and the SSL flag.
     */
    MarkNodeHistoricalRequest getMarkNodeHistoricalRequest(String host, int port, String controllerSSLEnabled, String uri, ILogger agentLogger);

    /**
     * Response getters start here; each returns the same interface type as its request getter,
     * filled from the controller's reply.
     */
    IAppAgentConfigurationRequest getAppAgentConfigurationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * Takes the reply body as a plain String instead of an IHttpExecutionResponse, so the caller
     * must read the body before calling.
     */
    IMetricRegistrationRequest getMetricRegistrationResponse(String response, ILogger logger) throws ResponseReadException;

    IMetricDataRequest getMetricDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IBTRegistrationRequest getBTRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISnapshotDataRequest getSnapshotDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IEventDataRequest getEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ITransientEventDataRequest getTransientEventDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    IFindEntryPointEventControllerDataRequest getFindEntryPointEventControllerDataResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISystemAgentRegistrationRequest getSystemAgentRegistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ISystemAgentReregistrationRequest getSystemAgentReregistrationResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    ITopSummaryStatsRequest getTopSummaryStatsControllerResponse(IHttpExecutionResponse response, ILogger logger) throws ResponseReadException;

    /**
     * This getter and the next declare no ResponseReadException, so a failed read cannot reach the
     * caller as that checked exception.
     */
    IAppAgentNodeNameRequest getAppAgentNodeNameResponse(IHttpExecutionResponse response, ILogger logger);

    IMultiAppAppWideConfigurationRequest getMultiAppAppWideConfigurationResponse(IHttpExecutionResponse response, ILogger logger);

    /**
     * Takes a handler for piggy-back objects carried in controller responses; it is the only
     * member that is neither a request getter nor a response getter.
     */
    void registerResponsePiggyBackObjectHandler(IResponsePiggyBackObjectHandler responsePiggyBackObjectHandler);


}
