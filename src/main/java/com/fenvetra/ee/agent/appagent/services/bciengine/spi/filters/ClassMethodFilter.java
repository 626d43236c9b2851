package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;

import java.util.List;

/**
 * Which classes a rule instruments (by the class name condition, as each subclass applies it) and
 * which of their declared methods: those whose name matches the method name condition, or those
 * that one of the MethodInfos names.
 */
public abstract class ClassMethodFilter {

    protected final StringMatchBoot classNameMatch;
    private final StringMatchBoot methodNameMatch;
    private final List<MethodInfo> methods;

    protected ClassMethodFilter(StringMatchBoot classNameMatch, StringMatchBoot methodNameMatch) {
        this.classNameMatch = classNameMatch;
        this.methodNameMatch = methodNameMatch;
        this.methods = null;
    }

    protected ClassMethodFilter(StringMatchBoot classNameMatch, List<MethodInfo> methods) {
        this.classNameMatch = classNameMatch;
        this.methodNameMatch = null;
        this.methods = methods;
    }

    public abstract boolean matchesType(TypeDescription type);

    public boolean matchesMethod(MethodDescription method) {
        if (methodNameMatch != null) {
            return methodNameMatch.matches(method.getInternalName());
        }
        for (MethodInfo methodInfo : methods) {
            if (methodInfo.matches(method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The erased superclass, null for Object and interfaces.
     */
    protected static TypeDescription superClassOf(TypeDescription type) {
        TypeDescription.Generic superClass = type.getSuperClass();
        return superClass == null ? null : superClass.asErasure();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + classNameMatch + "]";
    }
}
