/*
 * Instruments calls made through an OpenAI client library as HTTP exit calls and, when OpenAI
 * metrics are enabled, reports usage, cost, moderation and error metrics. The host and the request
 * are both read reflectively from the first intercepted parameter along the chain
 * source.upstream.originalCall. Its requestFactory yields the URL, and its args yield the request
 * object. At method end, onMethodEndTracked reports metrics from the request and from either the
 * return value or the thrown exception, then hands off to the base correlation interceptor. Costs
 * come from a static per-model rate table that all instances share and that is only read after
 * class initialization.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.AHTTPCorrelationInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OpenAIExitInterceptor extends AHTTPCorrelationInterceptor {

    /**
     * Position of this interceptor in FastInterceptorClassRegistry.Id, returned by
     * getInterceptorId.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.OpenAIExitInterceptor.ordinal();

    private static final String INTERCEPTOR = "OpenAIExitInterceptor";
    private static final String NAME = "com.fenvetra.OpenAIExitInterceptor";
    /**
     * Resolves to "exit.http.OpenAIExitInterceptor".
     */
    private static final String DESC = "exit.http." + INTERCEPTOR;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIExitInterceptor");
    /**
     * Lookup is by exact model string, so a model name absent from this table makes getCallCost
     * return -1.
     */
    private static final Map<String, Long[]> openAIModelVsCost = new HashMap<String, Long[]>();
    private final OpenAIMetricsReporter openAIMetricsReporter;
    private final OpenAIMetricsConfiguration openAIMetricsConfiguration;

    /*
        Each model has {prompt tokens, completion tokens} as value
        for 1K tokens as the unit.
    */
    static {
        openAIModelVsCost.put("ada", new Long[] {4L,4L});
        openAIModelVsCost.put("babbage", new Long[] {5L,5L});
        openAIModelVsCost.put("curie", new Long[] {20L,20L});
        openAIModelVsCost.put("davinci", new Long[] {200L,200L});
        openAIModelVsCost.put("text-ada-001", new Long[] {4L,4L});
        openAIModelVsCost.put("text-babbage-001", new Long[] {5L,5L});
        openAIModelVsCost.put("text-curie-001", new Long[] {20L,20L});
        openAIModelVsCost.put("gpt-3.5-turbo", new Long[] {15L,20L});
        openAIModelVsCost.put("gpt-3.5-turbo-0613", new Long[] {15L,20L});
        openAIModelVsCost.put("gpt-3.5-turbo-16k", new Long[] {30L,40L});
        openAIModelVsCost.put("gpt-3.5-turbo-16k-0613", new Long[] {30L,40L});
        openAIModelVsCost.put("text-davinci-001", new Long[] {200L,200L});
        openAIModelVsCost.put("text-davinci-003", new Long[] {200L,200L});
        openAIModelVsCost.put("text-davinci-002", new Long[] {200L,200L});
        // Zero rates make getCallCost return 0 for this model rather than the -1 used for unknown
        // models.
        openAIModelVsCost.put("code-davinci-002", new Long[] {0L,0L});
        openAIModelVsCost.put("gpt-4", new Long[] {300L,600L});
        openAIModelVsCost.put("gpt-4-0613", new Long[] {300L,600L});
        openAIModelVsCost.put("gpt-4-32k", new Long[] {600L,1200L});
        openAIModelVsCost.put("gpt-4-32k-0613", new Long[] {600L,1200L});

        openAIModelVsCost.put("gpt-4-1106-preview", new Long[] {100L,300L});
        openAIModelVsCost.put("gpt-3.5-turbo-1106", new Long[] {10L,20L});
        openAIModelVsCost.put("gpt-3.5-turbo-instruct", new Long[] {15L,20L});

        openAIModelVsCost.put("davinci-002", new Long[] {20L,20L});
        openAIModelVsCost.put("babbage-002", new Long[] {4L,4L});

        // This spelling without the dot carries the same rates as gpt-3.5-turbo above.
        openAIModelVsCost.put("gpt-35-turbo", new Long[] {15L,20L});
    }

    @Inject
    public OpenAIExitInterceptor(SensitiveDataScrubber sensitiveDataScrubber,
                                 OpenAIMetricsReporter openAIMetricsReporter,
                                 OpenAIMetricsConfiguration openAIMetricsConfiguration) {
        super(sensitiveDataScrubber);
        this.openAIMetricsReporter = openAIMetricsReporter;
        this.openAIMetricsConfiguration = openAIMetricsConfiguration;
    }

    /**
     * Follows paramValues[0] to the request factory, then reads scheme, host and port from its
     * baseUrl and the relative URL from the factory itself; a null or empty parameter array, a
     * missing factory or a missing baseUrl each yield null instead of a host.
     */
    @Override
    protected HTTPHost getHostAndPortInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        if((paramValues != null && paramValues.length != 0)) {
            //get the 'HttpCallFactoryImpl$HttpCall' obj from array.
            Object requestFactory = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0],
                    "source.upstream.originalCall.requestFactory");
            if (requestFactory == null){
                logger.debug("Retrieved null requestFactory from method parameter");
                return null;
            }

            //Fetch object for host and port fields.
            Object baseUrl = ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestFactory, "baseUrl");

            if(baseUrl != null){
                String protocol = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(baseUrl, "scheme");
                String host = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(baseUrl, "host");
                Integer port = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(baseUrl, "port");
                String relativeUrl = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(requestFactory, "relativeUrl");
                // The last HTTPHost argument is always passed as an empty string here.
                return new HTTPHost(protocol, host, port, relativeUrl, "");
            } else {
                logger.debug("Unable to fetch host and port info from requestFactory.");
                return null;
            }
        } else {
            //Method call source parameter is unable to be retrieved.
            logger.debug("Unable to extract host port info from parameters");
            return null;
        }
    }

    /**
     * Does nothing unless the first parameter leads to a supported request. A non-null return
     * value is handled first, and the exception branch runs only when the return value is null.
     * When both are null, no metric is reported.
     */
    private void reportOpenAIMetrics(Object[] paramValues, Throwable thrownException, Object returnValue) {
        if((paramValues != null && paramValues.length != 0)) {
            //get the original call arguments from the first parameter.
            Object[] req = (Object[])ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0],
                    "source.upstream.originalCall.args");
            // Only the three request classes accepted by isRequestTypeSupported go on; anything
            // else, or an empty args array, ends reporting for this call.
            if (req == null || req.length == 0 || !isRequestTypeSupported(req[0])) {
                logger.debug("Unsupported OpenAI Request. Metrics will not be reported");
                return;
            }

            String requestClassName = req[0].getClass().getName();
            String openAIModel = (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(req[0], "model");

            // Moderation requests are reported under the fixed model name "moderations" instead of
            // the value read from the request's model getter.
            if ("com.theokanning.openai.moderation.ModerationRequest".equals(requestClassName)) {
                openAIModel = "moderations";
            }

            logger.debug("OpenAI Model name retrieved is " + openAIModel);

            if (returnValue != null) {
                String responseClass = returnValue.getClass().getName();
                if ("com.theokanning.openai.completion.CompletionResult".equals(responseClass)
                        || "com.theokanning.openai.completion.chat.ChatCompletionResult".equals(responseClass)) {
                    Object usageObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(returnValue, "usage");
                    if (usageObj != null) {
                        // Cost is priced from prompt and completion tokens separately, while the
                        // usage metric below is the total token count; an unknown model gives a
                        // cost of -1.
                        Long tokenUsageCost = getCallCost(openAIModel,
                                getTokenUsage(usageObj, "getPromptTokens"),
                                getTokenUsage(usageObj, "getCompletionTokens"));

                        openAIMetricsReporter.reportOpenAIMetrics(openAIModel,
                                getTokenUsage(usageObj, "getTotalTokens"),
                                tokenUsageCost,
                                true);
                    }
                } else if ("com.theokanning.openai.moderation.ModerationResult".equals(responseClass)) {
                    List moderationResults = (List)ReflectionUtility.invokeSimpleGetterRecursiveWithString(returnValue, "results");
                    // A null results list is treated as empty, so no moderation metric is sent;
                    // otherwise one report goes out per result.
                    for (Object moderation : moderationResults != null ? moderationResults : Collections.emptyList()) {
                        Object categoriesObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(moderation, "categories");
                        // Comparing with Boolean.TRUE makes a null or non-Boolean flagged value
                        // count as not flagged.
                        boolean isFlagged = Boolean.TRUE.equals(ReflectionUtility.invokeSimpleGetterRecursiveWithString(moderation, "flagged"));

                        Set<String> moderationCategories = getModerationValues(categoriesObj);

                        openAIMetricsReporter.reportModerationsMetrics(openAIModel,
                                isFlagged,
                                moderationCategories);
                    }
                } else {
                    logger.debug("Currently unsupported OpenAI response type.");
                    return;
                }
            } else if (thrownException != null) {
                // Starts true and is cleared only by the test below.
                boolean reportPerModelMetrics = true;

                //Avoid model-not-found errors for reporting per model metrics.
                /*
                code: model_not_found, type: invalid_request_error, param: model
                These errors indicate that a non-existent or deprecated model has been used.
                */

                if (("com.theokanning.openai.OpenAiHttpException".equals(thrownException.getClass().getName()) &&
                        ("model_not_found".equals(ReflectionUtility.invokeSimpleGetterRecursiveWithString(thrownException, "code")) ||
                                ("invalid_request_error".equals(ReflectionUtility.invokeSimpleGetterRecursiveWithString(thrownException, "type")) &&
                                        ("model".equals(ReflectionUtility.invokeSimpleGetterRecursiveWithString(thrownException, "param")))))) ||
                        StringOperations.isEmpty(openAIModel)) {

                    // Per-model metrics are switched off when the model name is empty, or when the
                    // exception is the library's OpenAiHttpException carrying code model_not_found
                    // or type invalid_request_error with param model.
                    reportPerModelMetrics = false;
                }

                // Every thrown exception yields an error metric, with the per-model part governed
                // by the flag above.
                openAIMetricsReporter.reportOpenAIErrorMetrics(openAIModel, reportPerModelMetrics);

                // Non-moderation requests also record a call with zero tokens and zero cost, so
                // failed calls still count toward the call metrics.
                if(!"com.theokanning.openai.moderation.ModerationRequest".equals(requestClassName)) {
                    openAIMetricsReporter.reportOpenAIMetrics(openAIModel, 0L, 0L, reportPerModelMetrics);
                }
            }
        } else {
            logger.debug("Unable to extract request from parameters for reporting OpenAI metrics");
        }
    }

    /**
     * For each name in OpenAIConstants.MODERATION_CATEGORIES, calls the getter of that name on the
     * categories object and keeps the name only when the result is a Boolean true; a non-Boolean
     * result is skipped, so the set can be empty.
     */
    protected Set<String> getModerationValues(Object categoriesObj) {
        Set<String> flaggedCategories = new HashSet<String>();
        Object res;
        for (String subCategory : OpenAIConstants.MODERATION_CATEGORIES) {
            res = ReflectionUtility.invokeSimpleGetterRecursiveWithString(categoriesObj, subCategory);
            if (res instanceof Boolean) {
                if ((Boolean) res) {
                    flaggedCategories.add(subCategory);
                }
            }
        }
        return flaggedCategories;
    }

    /**
     * Matches exact class names, so subclasses of these request types are not accepted.
     */
    private boolean isRequestTypeSupported(Object request) {
        String reqClass = request.getClass().getName();

        return "com.theokanning.openai.completion.CompletionRequest".equals(reqClass)
                || "com.theokanning.openai.completion.chat.ChatCompletionRequest".equals(reqClass)
                || "com.theokanning.openai.moderation.ModerationRequest".equals(reqClass);
    }

    /**
     * Metrics are reported before the base class finishes the exit call, and the base call runs
     * whether or not metrics are enabled.
     */
    @Override
    public void onMethodEndTracked(Object state,
                                   Object invokedObject,
                                   String className,
                                   String methodName,
                                   Object[] paramValues,
                                   Throwable thrownException,
                                   Object returnValue,
                                   int transformationId) {

        if (openAIMetricsConfiguration.isOpenAIMetricsEnabled()) {
            reportOpenAIMetrics(paramValues, thrownException, returnValue);
        }

        super.onMethodEndTracked(state, invokedObject, className, methodName,
                paramValues, thrownException, returnValue, transformationId);
    }

    /**
     * Multiplies each per-1K rate by the raw token count without dividing by 1000. For example,
     * gpt-4 with 1000 prompt and 500 completion tokens gives 300*1000 + 600*500 = 600000. An entry
     * with fewer than two rates returns -1.
     */
    private Long getCallCost(String model, Long promptTokens, Long completionTokens){
        Long[] tokenCosts = openAIModelVsCost.get(model);

        if (tokenCosts == null || tokenCosts.length < 2) {
            return (-1L);
        } else {
            return (tokenCosts[0]*promptTokens +
                    tokenCosts[1]*completionTokens);
        }
    }

    /**
     * Only a Long result is returned as is; null or any other type, an Integer included, becomes
     * 0, so callers never receive null.
     */
    private Long getTokenUsage(Object usage, String tokenField) {
        Object tokenObj = ReflectionUtility.invokeSimpleGetterRecursiveWithString(usage, tokenField);

        if (tokenObj instanceof Long) {
            return (Long)tokenObj;
        } else {
            return (0L);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    /**
     * Empty override: this class adds no transaction-context propagation of its own to the
     * outgoing call.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject,
                                               String className,
                                               String methodName,
                                               Object[] paramValues,
                                               Throwable thrownException,
                                               Object invocation,
                                               ICurrentTransactionContext transactionContext,
                                               int transformationId) {
    }

    /**
     * Empty override: no trace context is propagated by this class.
     */
    @Override
    protected void propagateTraceContext(Object invokedObject,
                                         Object[] paramValues,
                                         Throwable thrownException,
                                         Object returnValue,
                                         TraceContext traceContext) {
    }

    /**
     * Answers the base class's query with true for this interceptor.
     */
    @Override
    protected boolean isResponseTimeAndErrorReporter() {
        return true;
    }
}
