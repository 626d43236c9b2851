/*
 * Turns the OpenAI client's blocking calls into watched exit calls. The constructor builds one
 * rule set with a single transformation rule, which sends calls of
 * OpenAiService.execute(io.reactivex.Single) to OpenAIExitInterceptor, and wraps it in a
 * RuleSetApplier. apply and unapply add and remove that rule through the BCI engine.
 * bindInterceptors registers the injector's interceptor instance with the fast interceptor
 * registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Collections;

/**
 * The OpenAI client's rule: OpenAiService.execute(Single), through which every blocking call of
 * the client runs, is watched by OpenAIExitInterceptor.
 */
public class OpenAIRuleApplier implements IRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.openai.OpenAIRuleApplier");

    private final RuleSetApplier ruleSetApplier;

    public OpenAIRuleApplier(IBCIEngineService bciEngine) {
        // The filter matches by the full class name and by a method named execute whose single
        // parameter has type io.reactivex.Single.
        MatchClassNameFilter filter = new MatchClassNameFilter("com.theokanning.openai.service.OpenAiService",
                new MethodInfo("execute", new String[]{"io.reactivex.Single"}));
        RuleSet rules = new RuleSet("OpenAI Rules",
                Collections.singleton(new TransformationRule(filter, OpenAIExitInterceptor.class)));
        // The applier logs under this class's OpenAI logger name.
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, rules);
    }

    public void bindInterceptors() {
        ServiceComponent component = LifeCycleManager.getInjector();
        // When no injector is available yet, nothing is bound.
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.openAIExitInterceptor());
        }
    }

    public void apply() {
        ruleSetApplier.applyRules();
    }

    public void unapply() {
        ruleSetApplier.unapplyRules();
    }
}
