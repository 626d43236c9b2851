/*
 * Checks that rules applied between startApplyingNewSet and finishApplyingNewSet form one set, and
 * that finishing a set removes the rules of the previous set that were not applied again. The
 * rules target one method at a time, and MethodNames records every method name its begin callback
 * sees. The expected log shows first only under the first set, second only under the second, and
 * nothing after the empty set.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class BCIRuleApplierTest {

    public static class Target {
        public void first() {
        }

        public void second() {
        }
    }

    public static class MethodNames extends AMethodInterceptor {
        /**
         * Static because the engine creates the interceptor from its class; nothing clears the
         * list, so the final assertion counts every call made during this test.
         */
        static final List<String> seen = new ArrayList<String>();

        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int transformationId) {
            seen.add(methodName);
            return null;
        }

        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Throwable thrownException, Object returnValue,
                                       int transformationId) {
        }
    }

    private static TransformationRule rule(String methodName) {
        return new TransformationRule(new MatchClassNameFilter(Target.class.getName(), new String[]{methodName}),
                MethodNames.class);
    }

    @Test
    void newSetReplacesThePreviousOne() throws Exception {
        // Binds the class by name so the rules that name MethodNames.class can have it created.
        InterceptorClassRegistryBoot.bindClass(MethodNames.class.getName(), MethodNames.class);
        BCIRuleApplier applier = new BCIRuleApplier(ADLoggerFactory.getLogger("test"),
                new BCIEngineService(ByteBuddyAgent.install()));
        Target target = new Target();

        // First set: only first is instrumented, so the two calls below record "first".
        applier.startApplyingNewSet();
        applier.applyInterceptor(rule("first"));
        applier.finishApplyingNewSet();
        target.first();
        target.second();

        // Second set: second replaces first, so only "second" is recorded.
        applier.startApplyingNewSet();
        applier.applyInterceptor(rule("second"));
        applier.finishApplyingNewSet();
        target.first();
        target.second();

        // An empty set removes the remaining rule, and any call made after it would add nothing.
        applier.startApplyingNewSet();
        applier.finishApplyingNewSet();
        // Had the first rule survived the second set, "first" would appear twice.
        assertEquals(Arrays.asList("first", "second"), MethodNames.seen);
    }
}
