package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

public class MIDCUtils {

    public static MethodInvocationDataGathererConfig createPositionDataGathererConfig(String[] getterChain, int position) {
        return new MethodInvocationDataGathererConfig(position, getterChain);
    }

    public static MethodInvocationDataGathererConfig createInvokedDataGathererConfig(String[] getterChain) {
        return new MethodInvocationDataGathererConfig(MethodInvocationDataGathererConfig.INVOKED_OBJECT, getterChain);
    }

    /**
     * The configured argument (or the invoked object), then for each step of the chain its getter
     * or field ("this": the object itself, "x()": method x); null for a missing argument or a
     * step that gives null.
     */
    public static Object gather(MethodInvocationDataGathererConfig config, Object invokedObject, Object[] paramValues) {
        int position = config.getPosition();
        Object current = position == MethodInvocationDataGathererConfig.INVOKED_OBJECT ? invokedObject
                : paramValues != null && position >= 0 && position < paramValues.length ? paramValues[position] : null;
        for (String step : config.getGetterChain()) {
            if (current != null && !"this".equals(step)) {
                current = ReflectionUtility.invokeSimpleGetterRecursiveWithString(current, step);
            }
        }
        return current;
    }
}
