/*
 * Holds what one registered transformation id stands for. Only TransformationRuleEngine builds
 * these, through the package-private constructor, and looks them up by id.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

/**
 * What a transformation id stands for: the rule, and the class and method it instrumented.
 */
public class TransformationInfo {

    private final TransformationRule transformationRule;
    /**
     * Read only by toString.
     */
    private final String className;
    private final MethodInfo methodInfo;

    TransformationInfo(TransformationRule transformationRule, String className, MethodInfo methodInfo) {
        this.transformationRule = transformationRule;
        this.className = className;
        this.methodInfo = methodInfo;
    }

    public TransformationRule getTransformationRule() {
        return transformationRule;
    }

    public MethodInfo getMethodInfo() {
        return methodInfo;
    }

    @Override
    public String toString() {
        // For example, "com.example.Foo" with MethodInfo("bar", "(I)V") and rule interceptor
        // com.example.Timer gives "com.example.Foo.bar(I)V -> com.example.Timer".
        return className + "." + methodInfo + " -> " + transformationRule.getInterceptorClass().getName();
    }
}
