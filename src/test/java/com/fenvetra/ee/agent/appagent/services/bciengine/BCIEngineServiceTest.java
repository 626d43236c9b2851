/*
 * Checks that the engine rewrites classes that are already loaded so that interceptor callbacks
 * run around the matched methods, and that these callbacks stop after the rules are unapplied. One
 * agent-backed engine is made once for the class and shared by both tests. Each test builds a
 * single-rule applier through applier(), applies it, calls the target methods and then unapplies
 * it. The first test binds a Recorder instance and checks what the begin and end callbacks
 * receive, including the state passed from begin to end. The second test binds Failing by class
 * and checks that exceptions thrown by callbacks leave the method's result unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class BCIEngineServiceTest {

    /**
     * Both tests instrument through this one instance, so each test must unapply its own rules to
     * keep its classes from affecting the other test.
     */
    private static BCIEngineService engine;

    @BeforeAll
    static void installAgent() {
        // ByteBuddyAgent.install() attaches an agent to the running JVM and returns its
        // Instrumentation, which the engine needs to transform classes that are already loaded.
        engine = new BCIEngineService(ByteBuddyAgent.install());
    }

    /**
     * Has one method that returns and one that throws, so both ways a call can end reach the end
     * callback.
     */
    public static class Greeter {
        public String greet(String name) {
            return "hello " + name;
        }

        public void fail(int code) {
            throw new IllegalStateException("code " + code);
        }
    }

    public static class Calculator {
        public int twice(int value) {
            return 2 * value;
        }
    }

    /**
     * Holds one callback invocation; the fields a callback does not fill stay null or 0, for
     * example className and methodName in end records.
     */
    static class Call {
        Object state, invokedObject, returnValue;
        String className, methodName;
        Object[] paramValues;
        Throwable thrownException;
        int transformationId;
    }

    /**
     * Bound as an instance, so the test can read the lists of the very object the instrumented
     * code calls.
     */
    static class Recorder extends AFastTrackedMethodInterceptor {
        final List<Call> begins = new ArrayList<Call>();
        final List<Call> ends = new ArrayList<Call>();

        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int transformationId) {
            Call call = new Call();
            call.invokedObject = invokedObject;
            call.className = className;
            call.methodName = methodName;
            call.paramValues = paramValues;
            call.transformationId = transformationId;
            begins.add(call);
            // The engine hands this value back as the state argument of the matching end callback,
            // and the test expects "state of greet" there.
            return "state of " + methodName;
        }

        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Throwable thrownException, Object returnValue,
                                       int transformationId) {
            Call call = new Call();
            call.state = state;
            call.invokedObject = invokedObject;
            call.paramValues = paramValues;
            call.thrownException = thrownException;
            call.returnValue = returnValue;
            call.transformationId = transformationId;
            ends.add(call);
        }

        public String getName() {
            return "Recorder";
        }

        public String getDescription() {
            return "test.Recorder";
        }

        public int getInterceptorId() {
            return 0;
        }

        /**
         * Returning true makes the engine pass the argument array to the begin callback; without
         * it the check that begin saw {"bob"} would not hold.
         */
        @Override
        public boolean shouldPassParamsToOnMethodBegin() {
            return true;
        }
    }

    /**
     * Bound by class, so the engine creates it; begin fails for the argument 1, end always fails.
     */
    public static class Failing extends AMethodInterceptor {
        /**
         * Static because the engine creates the instance, so the test has no reference to it; it
         * counts begin and end calls together.
         */
        static int calls;

        public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                           Object[] paramValues, int transformationId) {
            calls++;
            // equals on a boxed Integer matches the boxed argument 1 and does not throw when the
            // element is null.
            if (Integer.valueOf(1).equals(paramValues[0])) {
                throw new IllegalStateException("begin");
            }
            return null;
        }

        public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                       Object[] paramValues, Throwable thrownException, Object returnValue,
                                       int transformationId) {
            calls++;
            throw new IllegalStateException("end");
        }
    }

    /**
     * Wraps one rule in a set named "test" and gives it an applier that uses the shared engine and
     * a test logger.
     */
    private static RuleSetApplier applier(TransformationRule rule) {
        return new RuleSetApplier(ADLoggerFactory.getLogger("test"), engine,
                new RuleSet("test", Collections.singleton(rule)));
    }

    @Test
    void callbacksSeeTheCallUntilTheRulesAreUnapplied() {
        Recorder recorder = new Recorder();
        // Must happen before applyRules, so that the rule naming Recorder.class reaches this
        // object.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(recorder);
        RuleSetApplier applier = applier(new TransformationRule(
                new MatchClassNameFilter(Greeter.class.getName(), new String[]{"greet", "fail"}), Recorder.class));
        // Greeter is loaded before the rules are applied, so the callbacks below show that the
        // engine retransforms loaded classes.
        Greeter greeter = new Greeter();
        applier.applyRules();

        assertEquals("hello bob", greeter.greet("bob"));
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> greeter.fail(7));

        // One begin for greet and one for fail; the fail call is counted even though it throws.
        assertEquals(2, recorder.begins.size());
        Call begin = recorder.begins.get(0);
        assertSame(greeter, begin.invokedObject);
        assertEquals(Greeter.class.getName(), begin.className);
        assertEquals("greet", begin.methodName);
        assertArrayEquals(new Object[]{"bob"}, begin.paramValues);
        // The transformation id maps back through the rule engine to the instrumented method,
        // whose descriptor uses the JVM internal form.
        MethodInfo methodInfo = engine.getTransformationRuleEngine().getTransformationInfo(begin.transformationId)
                .getMethodInfo();
        assertEquals("greet", methodInfo.getName());
        assertEquals("(Ljava/lang/String;)Ljava/lang/String;", methodInfo.getDesc());

        Call end = recorder.ends.get(0);
        assertEquals("state of greet", end.state);
        assertSame(greeter, end.invokedObject);
        assertEquals("hello bob", end.returnValue);
        assertNull(end.thrownException);
        // The begin and end of one call carry the same id.
        assertEquals(begin.transformationId, end.transformationId);
        Call failEnd = recorder.ends.get(1);
        // The end callback receives the very exception object that the caller caught.
        assertSame(thrown, failEnd.thrownException);
        assertArrayEquals(new Object[]{7}, failEnd.paramValues);

        // After unapply, greet runs without callbacks, so both lists stay at 2.
        applier.unapplyRules();
        greeter.greet("again");
        assertEquals(2, recorder.begins.size());
        assertEquals(2, recorder.ends.size());
    }

    @Test
    void failingInterceptorLeavesTheResult() {
        // Registers the class by name so the engine can create the interceptor itself.
        InterceptorClassRegistryBoot.bindClass(Failing.class.getName(), Failing.class);
        RuleSetApplier applier = applier(new TransformationRule(
                new MatchClassNameFilter(Calculator.class.getName(), new String[]{"twice"}), Failing.class));
        applier.applyRules();
        try {
            Calculator calculator = new Calculator();
            // Begin throws for 1, yet twice still returns 2.
            assertEquals(2, calculator.twice(1));
            assertEquals(4, calculator.twice(2));
            // Trace: twice(1) runs begin, which throws, and end does not run for that call;
            // twice(2) runs begin and then end, which throws; that gives 1 + 2 = 3.
            assertEquals(3, Failing.calls);
        } finally {
            // In finally, so an assertion failure does not leave Calculator instrumented on the
            // shared engine.
            applier.unapplyRules();
        }
    }
}
