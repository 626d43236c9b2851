/*
 * Registers the Spring Integration bytecode rules with the instrumentation engine and binds the
 * interceptor instances that those rules name. The constructor builds the rule set once. apply and
 * unapply install and remove that set through a RuleSetApplier. bindInterceptors hands the
 * injected component's instances to the fast interceptor registry, so that woven calls can reach
 * them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

/**
 * The Spring Integration entry rules: MessageHandler.handleMessage(Message), PollableChannel's
 * receive (every overload), and the receive entry marker around each poll of a polling endpoint
 * (AbstractPollingEndpoint.pollForMessage; its loop is a lambda, which the engine leaves alone).
 */
public class SpringIntegrationRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.springintegration.SpringIntegrationRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public SpringIntegrationRuleApplier(IBCIEngineService bciEngine) {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // Matches any implementor of MessageHandler, but only the handleMessage signature that
        // takes a single Message.
        rules.add(new TransformationRule(new MatchInterfaceFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.springframework.messaging.MessageHandler"),
                new MethodInfo("handleMessage", new String[]{"org.springframework.messaging.Message"})),
                SpringIntegrationMessageHandlerEntryInterceptor.class));
        // Unlike the handleMessage rule, this one leaves the parameter list open (null) instead of
        // naming parameter types.
        rules.add(new TransformationRule(new MatchInterfaceFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, "org.springframework.messaging.PollableChannel"),
                new MethodInfo("receive", null)), SpringIntegrationReceiveEntryInterceptor.class));
        // Matches by exact class name, not by interface; the empty array, unlike null, pins the
        // signature to pollForMessage with no parameters.
        rules.add(new TransformationRule(new MatchClassNameFilter(
                "org.springframework.integration.endpoint.AbstractPollingEndpoint", new MethodInfo("pollForMessage", new String[0])),
                MessageChannelReceiveEntryMarker.class));
        // The rule set is built here but stays inert until apply is called; unapply removes the
        // same set.
        ruleSetApplier = new RuleSetApplier(logger, bciEngine, new RuleSet("Spring Integration Rules", rules));
    }

    @Override
    public void bindInterceptors() {
        ServiceComponent component = LifeCycleManager.getInjector();
        // With no injector, nothing is bound and the method just returns; the instances come from
        // the component, so each one is the component's own.
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.springIntegrationMessageHandlerEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.springIntegrationReceiveEntryInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.messageChannelReceiveEntryMarker());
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
}
