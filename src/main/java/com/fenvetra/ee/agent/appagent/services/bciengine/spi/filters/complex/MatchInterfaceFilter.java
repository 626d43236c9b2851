/*
 * Selects concrete classes by the names of the interfaces they implement, anywhere up their
 * superclass chain and the interfaces' own superinterfaces. The chosen methods come from a single
 * MethodInfo.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import net.bytebuddy.description.type.TypeDescription;

import java.util.Collections;

/**
 * Matches the classes that implement an interface with a matching name, directly, through a
 * superclass or through another interface. The interfaces themselves are not matched.
 */
public class MatchInterfaceFilter extends ClassMethodFilter {

    public MatchInterfaceFilter(StringMatchBoot interfaceNameMatch, MethodInfo methodInfo) {
        super(interfaceNameMatch, Collections.singletonList(methodInfo));
    }

    @Override
    public boolean matchesType(TypeDescription type) {
        // Interfaces are excluded here, so only classes with bodies to instrument are matched.
        if (type.isInterface()) {
            return false;
        }
        // Walks from the class up to Object, where superClassOf returns null. For example, class B
        // extends A, A implements List, and the condition is EQUALS "java.util.Collection". B has
        // no interfaces of its own, A gives List, and the recursion reaches Collection.
        for (TypeDescription current = type; current != null; current = superClassOf(current)) {
            for (TypeDescription anInterface : current.getInterfaces().asErasures()) {
                if (isOrExtendsMatchingInterface(anInterface)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Names are compared after erasure, so List<String> is compared as "java.util.List". The
     * recursion ends because interface hierarchies have no cycles.
     */
    private boolean isOrExtendsMatchingInterface(TypeDescription anInterface) {
        if (classNameMatch.matches(anInterface.getName())) {
            return true;
        }
        for (TypeDescription superInterface : anInterface.getInterfaces().asErasures()) {
            if (isOrExtendsMatchingInterface(superInterface)) {
                return true;
            }
        }
        return false;
    }
}
