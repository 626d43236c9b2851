/*
 * Builds the bytecode instrumentation rules for asynchronous requests made through the Jersey
 * client runtime class. getRuleSet hands a fresh set to addExitRule, which fills it, and then
 * wraps it in one named RuleSet. The rules match the methods that submit a request and the methods
 * that handle its response or failure. They attach exit-point, start and end interceptors, plus
 * activity producer and consumer interceptors. The producer sits on the submitting methods and the
 * consumers on the completion methods. createRule gives each activity rule a custom activity
 * context built from a data gatherer config that selects the object at position 0.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jerseyclient;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRules;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds no instance state, so every getRuleSet call builds new rule objects from the static names
 * below.
 */
public class AsyncJerseyClientRules implements IRules {

    private static final String CLIENT_RUNTIME_CLASS = "org.glassfish.jersey.client.ClientRuntime";

    private static final String CLIENT_RUNTIME_SUBMIT_METHOD = "submit";

    /**
     * These argument types narrow the match to the submit overload that takes a request and a
     * callback; createRunnableForAsyncProcessing is matched with the same two types.
     */
    private static final String CLIENT_RUNTIME_SUBMIT_ARGUMENTS[] = { "org.glassfish.jersey.client.ClientRequest",
            "org.glassfish.jersey.client.ResponseCallback" };

    private static final String CLIENT_RUNTIME_CREATE_RUNNABLE_METHOD = "createRunnableForAsyncProcessing";

    private static final String CLIENT_RUNTIME_CREATE_RUNNABLE_ARGUMENTS[] = {
            "org.glassfish.jersey.client.ClientRequest", "org.glassfish.jersey.client.ResponseCallback" };

    private static final String CLIENT_RUNTIME_PROCESS_RESPONSE_METHOD = "processResponse";

    private static final String CLIENT_RUNTIME_PROCESS_FAILURE_METHOD = "processFailure";

    private static final String REQUEST_CONTEXT = "requestContext";

    /**
     * processResponse is matched under two signatures: this two-argument form without the request,
     * and the three-argument form below that starts with the request; each gets its own consumer
     * rule with a different gatherer config.
     */
    private static final String[] PROCESS_RESPONSE_ARGUMENTS = new String[] { "org.glassfish.jersey.client.ClientResponse",
            "org.glassfish.jersey.client.ResponseCallback" };

    private static final String[] PROCESS_RESPONSE_ARGUMENTS_NEW = new String[] {"org.glassfish.jersey.client.ClientRequest",
            "org.glassfish.jersey.client.ClientResponse", "org.glassfish.jersey.client.ResponseCallback" };

    private static final String[] PROCESS_FAILURE_ARGUMENTS = new String[] { "org.glassfish.jersey.client.ClientRequest",
            "java.lang.Throwable", "org.glassfish.jersey.client.ResponseCallback" };

    @Override
    public RuleSet getRuleSet() {
        // The set is filled in place by addExitRule before being wrapped, so the RuleSet holds
        // whatever rules that method added.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        addExitRule(rules);
        return new RuleSet("JAX-RS RX Rules", rules);
    }

    /**
     * Calls rules.add eight times: exit, start, two end rules, one producer and three consumers,
     * all filtered to CLIENT_RUNTIME_CLASS.
     */
    private void addExitRule(Set<TransformationRule> rules) {

        MethodInfo submitInfo = new MethodInfo(CLIENT_RUNTIME_SUBMIT_METHOD, CLIENT_RUNTIME_SUBMIT_ARGUMENTS);
        MethodInfo createRunnableInfo = new MethodInfo(CLIENT_RUNTIME_CREATE_RUNNABLE_METHOD,
                CLIENT_RUNTIME_CREATE_RUNNABLE_ARGUMENTS);

        // The exit-point interceptor is attached to both submit and
        // createRunnableForAsyncProcessing, so either entry into async processing is matched.
        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS, Arrays.asList(submitInfo,
                createRunnableInfo));
        TransformationRule rule = new TransformationRule(classNameFilter, AsyncJerseyClientExitPointInterceptor.class);
        rules.add(rule);

        // The start interceptor matches the same two methods as the exit rule, through its own
        // MethodInfo and filter objects.
        MethodInfo startSubmitInfo = new MethodInfo(CLIENT_RUNTIME_SUBMIT_METHOD, CLIENT_RUNTIME_SUBMIT_ARGUMENTS);
        MethodInfo startCreateRunnableInfo = new MethodInfo(CLIENT_RUNTIME_CREATE_RUNNABLE_METHOD,
                CLIENT_RUNTIME_CREATE_RUNNABLE_ARGUMENTS);

        MatchClassNameFilter startClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS, Arrays.asList(
                startSubmitInfo, startCreateRunnableInfo));
        TransformationRule startRule = new TransformationRule(startClassNameFilter, AsyncJerseyClientExitStartInterceptor.class);
        rules.add(startRule);

        // Unlike the other filters here, this one is built from the method name alone with no
        // argument types.
        MatchClassNameFilter endClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS,
                new String[] { CLIENT_RUNTIME_PROCESS_RESPONSE_METHOD });
        TransformationRule endRule = new TransformationRule(endClassNameFilter, AsyncJerseyClientExitEndInterceptor.class);
        rules.add(endRule);

        // The failure path reuses AsyncJerseyClientExitEndInterceptor, so a failed completion is
        // handled by the same interceptor class as a response.
        MethodInfo failureEndInfo = new MethodInfo(CLIENT_RUNTIME_PROCESS_FAILURE_METHOD, PROCESS_FAILURE_ARGUMENTS);

        MatchClassNameFilter failureEndClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS, failureEndInfo);
        TransformationRule failureEndRule = new TransformationRule(failureEndClassNameFilter,
                AsyncJerseyClientExitEndInterceptor.class);
        rules.add(failureEndRule);

        // Activity producer/consumer rules gather "this" or the request context at position 0
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "this" }, 0);

        MethodInfo producerSubmitInfo = new MethodInfo(CLIENT_RUNTIME_SUBMIT_METHOD, CLIENT_RUNTIME_SUBMIT_ARGUMENTS);
        MethodInfo producerCreateRunnableInfo = new MethodInfo(CLIENT_RUNTIME_CREATE_RUNNABLE_METHOD,
                CLIENT_RUNTIME_CREATE_RUNNABLE_ARGUMENTS);
        MatchClassNameFilter producerClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS, Arrays.asList(producerSubmitInfo,
        		producerCreateRunnableInfo));
        
        // The producer passes false for applyInstrumentationOnMethodEnd, while all three consumer
        // rules below pass true.
        TransformationRule producerRule = createRule(producerClassNameFilter, ActivityInProcessProducerInterceptor.class,
                dataGathererConfig, false);
        rules.add(producerRule);

        MethodInvocationDataGathererConfig requestContextConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { REQUEST_CONTEXT }, 0);

        MethodInfo consumerResponseInfo = new MethodInfo(CLIENT_RUNTIME_PROCESS_RESPONSE_METHOD,
                PROCESS_RESPONSE_ARGUMENTS);
        MatchClassNameFilter consumerResponseClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS,
                consumerResponseInfo);
        // The two-argument processResponse is paired with the requestContext gatherer rather than
        // "this".
        TransformationRule consumerResponseRule = createRule(consumerResponseClassNameFilter,
                ActivityInProcessConsumerInterceptor.class, requestContextConfig, true);
        rules.add(consumerResponseRule);

        MethodInvocationDataGathererConfig thisConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "this" },
                0);
        MethodInfo consumerResponseNewInfo = new MethodInfo(CLIENT_RUNTIME_PROCESS_RESPONSE_METHOD,
                PROCESS_RESPONSE_ARGUMENTS_NEW);
        MatchClassNameFilter consumerResponseNewClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS,
                consumerResponseNewInfo);
        // The three-argument processResponse, whose first argument is the request, uses a "this"
        // gatherer, built separately from the producer's config.
        TransformationRule consumerResponseNewRule = createRule(consumerResponseNewClassNameFilter,
                ActivityInProcessConsumerInterceptor.class, thisConfig, true);
        rules.add(consumerResponseNewRule);

        MethodInvocationDataGathererConfig failureConfig = MIDCUtils.createPositionDataGathererConfig(
                new String[] { "this" }, 0);

        MethodInfo consumerFailureInfo = new MethodInfo(CLIENT_RUNTIME_PROCESS_FAILURE_METHOD, PROCESS_FAILURE_ARGUMENTS);
        MatchClassNameFilter consumerFailureClassNameFilter = new MatchClassNameFilter(CLIENT_RUNTIME_CLASS,
                consumerFailureInfo);
        // The failure consumer mirrors the failure end rule's signature, taking a request, a
        // Throwable and a callback.
        TransformationRule consumerFailureRule = createRule(consumerFailureClassNameFilter,
                ActivityInProcessConsumerInterceptor.class, failureConfig, true);
        rules.add(consumerFailureRule);
    }

    /**
     * Builds one CustomActivityContext, passing true and null for its fixed arguments. The same
     * object is given to the rule constructor and then set again as the rule's transformation
     * context, so both places refer to one instance.
     */
    private TransformationRule createRule(ClassMethodFilter classNameFilter,
            Class<? extends AMethodInterceptor> interceptor, MethodInvocationDataGathererConfig dataGathererConfig,
            boolean applyInstrumentationOnMethodEnd) {

        CustomActivityContext activityContext = CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig,
                true, applyInstrumentationOnMethodEnd, null);
        TransformationRule rule = new TransformationRule(classNameFilter, interceptor, activityContext);
        rule.setTransformationRuleContext(activityContext);

        return rule;
    }

}
