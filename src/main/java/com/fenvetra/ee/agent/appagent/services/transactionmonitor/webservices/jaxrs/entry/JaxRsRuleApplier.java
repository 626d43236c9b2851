/*
 * Builds one rule set, named "JAX-RS Rules", whose single rule pairs a method-annotation filter
 * over JaxRsAnnotationEntryInterceptor.annotations with that interceptor's class, and hands it to
 * the BCI engine through a RuleSetApplier. bindInterceptors puts the injector's interceptor
 * instance into the boot registry, apply installs the rules, and unapply does nothing, so rules
 * once applied stay in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchMethodAnnotationFilter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;

/**
 * Instruments the resource methods: those carrying a jakarta.ws.rs HTTP method annotation, directly
 * or through the method they implement, with JaxRsAnnotationEntryInterceptor.
 */
public class JaxRsRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JaxRsRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public JaxRsRuleApplier(IBCIEngineService bciEngine) {
        // The rule names the interceptor by its class only; the instance the instrumented methods
        // reach is the one bindInterceptors registers.
        TransformationRule rule = new TransformationRule(
                new MatchMethodAnnotationFilter(JaxRsAnnotationEntryInterceptor.annotations),
                JaxRsAnnotationEntryInterceptor.class);
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine,
                new RuleSet("JAX-RS Rules", Collections.singleton(rule)));
    }

    public void bindInterceptors() {
        ServiceComponent component = LifeCycleManager.getInjector();
        // Without an injector no instance is bound and the call does nothing.
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.jaxRsAnnotationEntryInterceptor());
        }
    }

    public void apply() {
        ruleSetApplier.applyRules();
    }

    /**
     * Left empty: the applied rules are not removed.
     */
    public void unapply() {
    }
}
