package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Builds method invocation data gatherer configurations and gathers their objects.
 */
public class MIDCUtils {

    private static final String SELF = "this";

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterChain, int position) {
        return new MethodInvocationDataGathererConfig(position, getterChain);
    }

    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterChain) {
        return new MethodInvocationDataGathererConfig(MethodInvocationDataGathererConfig.INVOKED_OBJECT, getterChain);
    }

    /**
     * The argument at the configured position (or the invoked object), then each named getter or
     * field of what the step before gave; null when an argument is missing or a step gives null.
     */
    public static Object gather(MethodInvocationDataGathererConfig config, Object invokedObject, Object[] paramValues) {
        int position = config.getPosition();
        Object current;
        if (position == MethodInvocationDataGathererConfig.INVOKED_OBJECT) {
            current = invokedObject;
        } else {
            current = paramValues != null && position >= 0 && position < paramValues.length ? paramValues[position] : null;
        }
        for (String step : config.getGetterChain()) {
            if (current != null && !SELF.equals(step)) {
                current = ReflectionUtility.invokeSimpleGetterRecursiveWithString(current, step);
            }
        }
        return current;
    }
}
