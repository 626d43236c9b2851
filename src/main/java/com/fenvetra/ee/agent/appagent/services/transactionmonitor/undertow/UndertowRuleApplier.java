/*
 * Defines the bytecode instrumentation rules for Undertow and applies them through the BCI engine.
 * The constructor builds a fixed rule set and hands it to a RuleSetApplier; applyRules only
 * delegates to that applier. The rules send HttpHandler.handleRequest to an entry-start
 * interceptor, and HttpTransferEncoding.createSinkConduit to both a completion interceptor and an
 * error-code interceptor. bindInterceptors registers instances of those same three interceptor
 * types, taken from the injector, with the fast interceptor registry.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.undertow;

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
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import java.util.HashSet;
import java.util.Set;

public class UndertowRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.UndertowRuleApplier");
    private final RuleSetApplier ruleSetApplier;

    private final RuleSet undertowRules;

    /**
     * createUndertowHttpRules is protected and runs inside this constructor, so an override runs
     * before any subclass fields are set.
     */
    public UndertowRuleApplier(IBCIEngineService bciEngine) {
        this.undertowRules = createUndertowHttpRules();
        this.ruleSetApplier = new RuleSetApplier(logger, bciEngine, undertowRules);
    }

    /**
     * Adds three rules; the second and third use the same class and method match, so
     * createSinkConduit carries two interceptors.
     */
    private void addHttpEntryRules(Set<TransformationRule> rules) {
        // Class + Interface, Method and Arguments
        StringMatchBoot interfaceNameMatcher = new StringMatchBoot(StringMatchBootType.EQUALS, "io.undertow.server.HttpHandler");
        MethodInfo methodInfo =
                new MethodInfo("handleRequest", new String[]{"io.undertow.server.HttpServerExchange"});

        // Filters
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(interfaceNameMatcher, methodInfo);

        // Rules
        TransformationRule rule = new TransformationRule(interfaceFilter,
                UndertowAsyncEntryStartInterceptor.class);

        rules.add(rule);

        StringMatchBoot classNameMatcher= new StringMatchBoot(StringMatchBootType.EQUALS,
                "io.undertow.server.protocol.http.HttpTransferEncoding");

        MethodInfo methodInfo1 =
                new MethodInfo("createSinkConduit", new String[]{"io.undertow.server.HttpServerExchange"});

        // Matches by exact class name, so only HttpTransferEncoding itself is targeted, and only
        // its createSinkConduit(HttpServerExchange).
        MatchClassNameFilter filter = new MatchClassNameFilter(classNameMatcher, methodInfo1);

        TransformationRule rule1 = new TransformationRule(filter, UndertowAsyncEntryCompletionInterceptor.class);

        rules.add(rule1);

        //Error Code interceptor class name and method filter.
        StringMatchBoot classNameMatcher1= new StringMatchBoot(StringMatchBootType.EQUALS,
                "io.undertow.server.protocol.http.HttpTransferEncoding");

        MethodInfo methodInfo2 =
                new MethodInfo("createSinkConduit", new String[]{"io.undertow.server.HttpServerExchange"});

        MatchClassNameFilter filter2 = new MatchClassNameFilter(classNameMatcher1, methodInfo2);

        TransformationRule rule2 = new TransformationRule(filter2, UndertowHttpErrorCodeInterceptor.class);

        rules.add(rule2);
    }

    protected RuleSet createUndertowHttpRules() {
        Set<TransformationRule> rules = new HashSet<TransformationRule>();

        // Undertow Entry
        addHttpEntryRules(rules);

        // All rules are grouped under the single name "Undertow Rules" for the applier.
        return new RuleSet("Undertow Rules", rules);
    }


    public void applyRules() {
        ruleSetApplier.applyRules();
    }

    /**
     * Does nothing when the injector is not yet available, so interceptors stay unbound until a
     * later call finds one.
     */
    public void bindInterceptors() {
        ServiceComponent component = LifeCycleManager.getInjector();
        if (component != null) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.undertowAsyncEntryStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.undertowAsyncEntryCompletionInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(component.undertowHttpErrorCodeInterceptor());
        }
    }
}
