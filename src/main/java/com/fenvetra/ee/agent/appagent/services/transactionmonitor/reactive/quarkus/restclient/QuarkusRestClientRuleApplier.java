/*
 * Instruments the Quarkus reactive REST client by building one rule set in the constructor. The
 * rules hook the ClientImpl constructor and the handle method of the send, response-complete and
 * error handlers. apply and unapply pass straight to the shared RuleSetApplier. The
 * quarkus-rest-client-enabled node property also reaches that applier through setEnabled.
 * bindInterceptors must register the interceptor instances that the rule classes refer to.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "QuarkusRestClientRuleApplier")
public class QuarkusRestClientRuleApplier implements IRuleApplier {

    /**
     * Static logger, so the constructor can pass it to RuleSetApplier before any instance state
     * exists.
     */
    private static final IADLogger logger = ADLoggerFactory
            .getLogger("com.fenvetra.tm.quarkus.QuarkusRestClientRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    private static final String QUARKUS_REST_CLIENT_ENABLED = "quarkus-rest-client-enabled";
    private static final boolean DEFAULT_QUARKUS_REST_CLIENT_ENABLED = true;

    /**
     * Volatile, so the value written by setEnabled on the configuration thread is visible to
     * isEnabled and later comparisons on other threads.
     */
    private volatile boolean enabled = DEFAULT_QUARKUS_REST_CLIENT_ENABLED;

    @Inject
    public QuarkusRestClientRuleApplier(final IBCIEngineService bciEngine, final IConfigManager configManager) {
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, createQuarkusRestClientRules());
        // Registration comes after ruleSetApplier is assigned, so a property callback that reaches
        // setEnabled always finds the applier in place.
        configManager.registerConfigPropertyChangeListener(this);
    }


    @Override
    public void bindInterceptors() {
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // If no injector is available yet, nothing is bound and the method returns silently. The
        // four instances bound below match the four Quarkus interceptor classes used in the marker
        // and exit rules.
        if (dagger != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusRestClientMarkerInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusRestClientExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusRestClientExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.quarkusRestClientExitEndInterceptor());
        }
    }

    @Override
    public void apply() {
        ruleSetApplier.applyRules();
    }

    @Override
    public void unapply() {
        ruleSetApplier.unapplyRules();
    }

    /**
     * Collects all three groups of rules into a single named RuleSet, so they are always applied
     * and removed together.
     */
    private RuleSet createQuarkusRestClientRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        createMarkerRules(rules);
        createExitRules(rules);
        createCorrelationRules(rules);

        return new RuleSet("Quarkus Rest Client rules", rules);
    }

    /**
     * Matches constructors ("<init>") of ClientImpl by exact class name. Any constructor signature
     * matches because no parameter types are given.
     */
    private void createMarkerRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.impl.ClientImpl");
        StringMatchBoot methodNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "<init>");
        ClassMethodFilter matchFilter = new MatchClassNameFilter(classNameMatcher, methodNameMatcher);
        TransformationRule rule = new TransformationRule(matchFilter, QuarkusRestClientMarkerInterceptor.class);
        rules.add(rule);
    }

    /**
     * Matches handle(RestClientRequestContext) on ClientSendRequestHandler. Only the parameter
     * list distinguishes it from other handle overloads.
     */
    private void createExitRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientSendRequestHandler");
        MethodInfo method = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter = new MatchClassNameFilter(classNameMatcher, method);
        TransformationRule rule = new TransformationRule(matchFilter, QuarkusRestClientExitInterceptor.class);
        rules.add(rule);

        // start and end of the exit call are hooked separately:
        // ClientSendRequestHandler, ClientResponseCompleteRestHandler, ClientErrorHandler
        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientSendRequestHandler");
        // Uses the same class and method match as the rule above, but attaches the exit-start
        // interceptor, so one send-handler call passes through both interceptors.
        MethodInfo method1 = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter1 = new MatchClassNameFilter(classNameMatcher1, method1);
        TransformationRule rule1 = new TransformationRule(matchFilter1, QuarkusRestClientExitStartInterceptor.class);
        rules.add(rule1);


        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientResponseCompleteRestHandler");
        MethodInfo method2 = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter2 = new MatchClassNameFilter(classNameMatcher2, method2);
        // The response-complete path and the error path share the exit-end interceptor, so an exit
        // started at send time is closed whether the call succeeds or fails.
        TransformationRule rule2 = new TransformationRule(matchFilter2, QuarkusRestClientExitEndInterceptor.class);
        rules.add(rule2);

        StringMatchBoot classNameMatcher3 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientErrorHandler");
        MethodInfo method3 = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter3 = new MatchClassNameFilter(classNameMatcher3, method3);
        TransformationRule rule3 = new TransformationRule(matchFilter3, QuarkusRestClientExitEndInterceptor.class);
        rules.add(rule3);

    }

    /**
     * Adds activity rules on the same three handlers: a producer on send, and consumers on
     * complete and error.
     */
    private void createCorrelationRules(Set<TransformationRule> rules) {
        StringMatchBoot classNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientSendRequestHandler");
        MethodInfo method = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter = new MatchClassNameFilter(classNameMatcher, method);
        //To use MIDCInterceptors
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[] { "getResult()" }, 0);
        // The flags passed here are (false, true), while the two consumer rules below pass (true,
        // false).
        TransformationRule rule = new TransformationRule(matchFilter, ActivityInProcessProducerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, true, null));
        rules.add(rule);

        StringMatchBoot classNameMatcher1 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientResponseCompleteRestHandler");
        MethodInfo method1 = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter1 = new MatchClassNameFilter(classNameMatcher1, method1);

        //To use MIDCInterceptors
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[] { "getResult()" }, 0);
        // Consumer side for a completed response, fed by the same getResult() gatherer on argument
        // 0.
        TransformationRule rule1 = new TransformationRule(matchFilter1, GenericConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, false, null));
        rules.add(rule1);

        StringMatchBoot classNameMatcher2 = new StringMatchBoot(StringMatchBootType.EQUALS, "org.jboss.resteasy.reactive.client.handlers.ClientErrorHandler");
        MethodInfo method2 = new MethodInfo("handle", new String[]{"org.jboss.resteasy.reactive.client.impl.RestClientRequestContext"});
        ClassMethodFilter matchFilter2 = new MatchClassNameFilter(classNameMatcher2, method2);

        //To use MIDCInterceptors
        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[] { "getResult()" }, 0);
        TransformationRule rule2 = new TransformationRule(matchFilter2, GenericConsumerInterceptor.class, CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, true, false, null));
        rules.add(rule2);
    }

    @NodeProperty(
            key = QUARKUS_REST_CLIENT_ENABLED,
            description = "Enable or disable Quarkus REST client instrumentation",
            defaultValue = DEFAULT_QUARKUS_REST_CLIENT_ENABLED + ""
    )
    public void setEnabled(boolean selected) {
        // An unchanged value returns early, so rules are never applied or removed twice. For
        // example, with enabled true, a first false unapplies the rules, and a second false only
        // logs.
        if (selected == enabled) {
            logger.info("Enabled value is same = " + selected + ", returning");
            return;
        }
        logger.info("Setting " + QUARKUS_REST_CLIENT_ENABLED + " from " + enabled + " to " + selected);
        enabled = selected;
        // The rule set is toggled on the same RuleSetApplier used by apply and unapply. No state
        // other than the enabled flag is tracked here.
        if (selected) {
            ruleSetApplier.applyRules();
        } else {
            ruleSetApplier.unapplyRules();
        }
    }

    public boolean isEnabled() {
        return enabled;
    }
}
