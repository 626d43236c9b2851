/*
 * Installs and removes Byte Buddy class file transformers for rule sets, keeping one transformer
 * per applied set. applyRuleSet first activates the set's rules in the shared
 * TransformationRuleEngine. It then installs a transformer whose type matcher asks each rule's
 * filter, and whose transform step wraps the selected methods with InterceptorAdvice bound to an
 * id from registerTransformation. unapplyRuleSet deactivates the rules before it resets the
 * transformer, which retransforms the classes back. A listener gathers the retransformation
 * failures of loaded classes, and they are thrown afterwards as UnableToRetransformException. Both
 * mutators are synchronized, so they never run at the same time on one service.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorDispatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The BCI engine on Byte Buddy. Each applied rule set is one class file transformer: a class that
 * one of its rules' filters matches gets InterceptorAdvice around each declared method the filter
 * selects, loaded classes through retransformation. Unapplying stops the set's interceptors and
 * retransforms its classes back.
 */
public class BCIEngineService implements IBCIEngineService {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.bciengine.BCIEngineService");

    private final Instrumentation instrumentation;
    /**
     * Taken from InterceptorDispatcher rather than created here, so the ids registered below are
     * kept in the instance that class hands out.
     */
    private final TransformationRuleEngine transformationRuleEngine = InterceptorDispatcher.getTransformationRuleEngine();
    /**
     * Keyed by identity, so two RuleSet objects with the same rules are tracked as separate sets.
     */
    private final Map<RuleSet, ResettableClassFileTransformer> transformers =
            new IdentityHashMap<RuleSet, ResettableClassFileTransformer>();

    public BCIEngineService(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Override
    public TransformationRuleEngine getTransformationRuleEngine() {
        return transformationRuleEngine;
    }

    @Override
    public synchronized void applyRuleSet(RuleSet ruleSet) throws UnableToRetransformException {
        // Applying the same RuleSet object twice installs nothing more.
        if (transformers.containsKey(ruleSet)) {
            return;
        }
        // The copy fixes the rules this transformer matches, even if the set's own Set is changed
        // later.
        final List<TransformationRule> rules = new ArrayList<TransformationRule>(ruleSet.getRules());
        // Rules are activated before installOn because installOn already retransforms loaded
        // classes, and calls into them should reach the interceptors at once. If activation came
        // later, getActiveInterceptor would return null for those early calls.
        transformationRuleEngine.activate(rules);
        RetransformationFailures failures = new RetransformationFailures();
        try {
            // disableClassFormatChanges keeps the class shape unchanged, as retransformation
            // requires. RETRANSFORMATION makes installOn also rewrite the matching classes that
            // are already loaded, and failures records the batches that could not be rewritten.
            ResettableClassFileTransformer transformer = new AgentBuilder.Default()
                    .disableClassFormatChanges()
                    .with(new TransformationErrorLogger())
                    .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                    .with(failures)
                    .type(type -> matchesAnyRule(rules, type))
                    .transform((builder, type, classLoader, module, protectionDomain) -> instrument(builder, type, rules))
                    .installOn(instrumentation);
            // Registered only once installOn has returned.
            transformers.put(ruleSet, transformer);
        } catch (RuntimeException e) {
            // If installOn throws, no transformer is kept, so the rules are made inactive again.
            transformationRuleEngine.deactivate(rules);
            throw new UnableToRetransformException("rule set " + ruleSet.getName(), e);
        }
        // The check runs after the put, so the transformer stays registered even when some classes
        // failed, and a later unapply can still reset it.
        failures.check(ruleSet);
    }

    @Override
    public synchronized void unapplyRuleSet(RuleSet ruleSet) throws UnableToRetransformException {
        ResettableClassFileTransformer transformer = transformers.remove(ruleSet);
        if (transformer == null) {
            return;
        }
        // Deactivating first means that, while the reset runs, the instrumented code still in
        // place finds no active interceptor.
        transformationRuleEngine.deactivate(ruleSet.getRules());
        RetransformationFailures failures = new RetransformationFailures();
        try {
            // ForTotal puts all classes into one batch, so a failure reports every class of the
            // reset together.
            transformer.reset(instrumentation, AgentBuilder.RedefinitionStrategy.RETRANSFORMATION,
                    AgentBuilder.RedefinitionStrategy.BatchAllocator.ForTotal.INSTANCE, failures);
        } catch (RuntimeException e) {
            throw new UnableToRetransformException("rule set " + ruleSet.getName(), e);
        }
        failures.check(ruleSet);
    }

    /**
     * The try surrounds the whole loop, so a filter that throws ends the check with false, and
     * later rules are not asked.
     */
    private static boolean matchesAnyRule(List<TransformationRule> rules, TypeDescription type) {
        try {
            for (TransformationRule rule : rules) {
                if (rule.getClassMethodFilter().matchesType(type)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            logger.debug("Could not match " + type.getName(), t);
        }
        return false;
    }

    /**
     * Each method is matched by internal name and descriptor, so overloads get distinct ids. A
     * method selected by two rules is visited once per rule, each time with its own id. Abstract
     * and native methods have no body to wrap, and type initializers and bridges are skipped.
     */
    private DynamicType.Builder<?> instrument(DynamicType.Builder<?> builder, TypeDescription type,
                                              List<TransformationRule> rules) {
        for (TransformationRule rule : rules) {
            ClassMethodFilter filter = rule.getClassMethodFilter();
            if (!filter.matchesType(type)) {
                continue;
            }
            for (MethodDescription.InDefinedShape method : type.getDeclaredMethods()) {
                if (method.isAbstract() || method.isNative() || method.isTypeInitializer() || method.isBridge()
                        || !filter.matchesMethod(method)) {
                    continue;
                }
                // On a later retransformation of the same class, registerTransformation returns
                // the id it gave before.
                int id = transformationRuleEngine.registerTransformation(rule, type.getName(),
                        method.getInternalName(), method.getDescriptor());
                // Constructors need their own advice, which does not read the object before it
                // exists.
                Class<?> advice = method.isConstructor()
                        ? InterceptorAdvice.ConstructorAdvice.class : InterceptorAdvice.MethodAdvice.class;
                builder = builder.visit(Advice.withCustomMapping()
                        .bind(InterceptorAdvice.TransformationId.class, id)
                        .to(advice)
                        .on(ElementMatchers.hasMethodName(method.getInternalName())
                                .and(ElementMatchers.hasDescriptor(method.getDescriptor()))));
                logger.debug("Instrumenting " + type.getName() + "." + method.getInternalName()
                        + method.getDescriptor() + " with " + rule.getInterceptorClass().getName() + " (" + id + ")");
            }
        }
        return builder;
    }

    /**
     * Logs a class that fails to transform; the other classes are still transformed.
     */
    private static class TransformationErrorLogger extends AgentBuilder.Listener.Adapter {
        @Override
        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded,
                            Throwable throwable) {
            logger.warn("Could not instrument " + typeName, throwable);
        }
    }

    /**
     * Keeps the batches of loaded classes that could not be retransformed.
     */
    private static class RetransformationFailures extends AgentBuilder.RedefinitionStrategy.Listener.Adapter {
        /**
         * Only the throwable of the last failed batch is kept as the cause, while failedClasses
         * collects the classes of every batch.
         */
        private Throwable failure;
        private final List<Class<?>> failedClasses = new ArrayList<Class<?>>();

        @Override
        public void onComplete(int amount, List<Class<?>> types, Map<List<Class<?>>, Throwable> failures) {
            for (Map.Entry<List<Class<?>>, Throwable> entry : failures.entrySet()) {
                failedClasses.addAll(entry.getKey());
                failure = entry.getValue();
            }
        }

        void check(RuleSet ruleSet) throws UnableToRetransformException {
            if (failure != null) {
                throw new UnableToRetransformException("rule set " + ruleSet.getName() + ", classes " + failedClasses,
                        failure);
            }
        }
    }
}
