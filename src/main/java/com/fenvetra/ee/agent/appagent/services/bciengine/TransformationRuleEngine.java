package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.AMethodInterceptor;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.MethodInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives each instrumented method of each rule a transformation id, and finds the interceptor that
 * a call with that id goes to while the rule is applied.
 */
public class TransformationRuleEngine {

    private final List<TransformationInfo> transformationInfos = new CopyOnWriteArrayList<TransformationInfo>();

    private final Map<TransformationRule, Map<String, Integer>> idsByRule =
            new IdentityHashMap<TransformationRule, Map<String, Integer>>();

    private final Set<TransformationRule> activeRules =
            Collections.newSetFromMap(new ConcurrentHashMap<TransformationRule, Boolean>());

    public TransformationInfo getTransformationInfo(int transformationId) {
        if (transformationId < 0 || transformationId >= transformationInfos.size()) {
            return null;
        }
        return transformationInfos.get(transformationId);
    }

    /**
     * The id of the rule's instrumentation of that method; the same one when its class is
     * transformed again.
     */
    synchronized int registerTransformation(TransformationRule rule, String className, String methodName,
                                            String descriptor) {
        Map<String, Integer> ids = idsByRule.get(rule);
        if (ids == null) {
            ids = new HashMap<String, Integer>();
            idsByRule.put(rule, ids);
        }
        String key = className + "." + methodName + descriptor;
        Integer id = ids.get(key);
        if (id == null) {
            id = transformationInfos.size();
            transformationInfos.add(new TransformationInfo(rule, className, new MethodInfo(methodName, descriptor)));
            ids.put(key, id);
        }
        return id;
    }

    void activate(Collection<TransformationRule> rules) {
        activeRules.addAll(rules);
    }

    void deactivate(Collection<TransformationRule> rules) {
        activeRules.removeAll(rules);
    }

    /**
     * The interceptor of the id's rule: the fast instance bound for its class, else the instance of
     * the class bound under its name; null when none is bound or the rule is not applied.
     */
    public AMethodInterceptor getActiveInterceptor(int transformationId) throws ReflectiveOperationException {
        TransformationInfo info = getTransformationInfo(transformationId);
        if (info == null || !activeRules.contains(info.getTransformationRule())) {
            return null;
        }
        String interceptorName = info.getTransformationRule().getInterceptorClass().getName();
        AMethodInterceptor interceptor = FastInterceptorClassRegistryBoot.getFastInterceptorInstance(interceptorName);
        if (interceptor != null) {
            return interceptor;
        }
        return InterceptorClassRegistryBoot.getInterceptorInstance(interceptorName);
    }
}
