/*
 * Builds activity contexts for rules and maps a transformation id back to the context of the rule
 * that instrumented a method. The in-process interceptors call that lookup in each begin and end
 * hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorDispatcher;
import com.fenvetra.ee.agent.appagent.services.bciengine.TransformationInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * Only static members; the lookup is package-private and used by the activity interceptors.
 */
public class CustomActivityContextHelper {

    /**
     * The name is for the log; it may be null.
     */
    public static CustomActivityContext createCustomActivityContext(MethodInvocationDataGathererConfig dataGathererConfig,
                                                                    boolean onMethodBegin,
                                                                    boolean applyInstrumentationOnMethodEnd, String name) {
        return new CustomActivityContext(dataGathererConfig, onMethodBegin, applyInstrumentationOnMethodEnd, name);
    }

    /**
     * The context of the rule that instrumented the method; null when it has none.
     */
    static CustomActivityContext getCustomActivityContext(int transformationId) {
        TransformationInfo info = InterceptorDispatcher.getTransformationRuleEngine().getTransformationInfo(transformationId);
        // An unknown id yields a null info and so a null context.
        Object context = info == null ? null : info.getTransformationRule().getTransformationRuleContext();
        // A rule whose context is of any other type also yields null, which the interceptors treat
        // as nothing to do.
        return context instanceof CustomActivityContext ? (CustomActivityContext) context : null;
    }
}
