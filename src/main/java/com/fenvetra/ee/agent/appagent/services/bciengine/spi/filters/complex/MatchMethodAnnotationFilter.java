/*
 * Selects classes by the annotations on their methods, not by any name. matchesType asks
 * matchesMethod for each declared method, and BCIEngineService.instrument asks it again to choose
 * the methods to wrap. So a class is instrumented in exactly the methods that carry, or inherit, a
 * named annotation.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import net.bytebuddy.description.annotation.AnnotationDescription;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDefinition;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.matcher.ElementMatchers;

import java.util.Set;

/**
 * Matches the classes that declare a method carrying one of the named annotations, and those
 * methods. As JAX-RS inherits them, a method also carries the annotations of a method with the
 * same name and parameters in a superclass or interface. Interfaces themselves are not matched.
 */
public class MatchMethodAnnotationFilter extends ClassMethodFilter {

    private final Set<String> annotationNames;

    public MatchMethodAnnotationFilter(Set<String> annotationNames) {
        // The cast picks the constructor with two StringMatchBoot arguments, because a bare null
        // would fit the List one too. Both conditions stay null, and matchesMethod is overridden,
        // so the base class never reads them.
        super(null, (StringMatchBoot) null);
        this.annotationNames = annotationNames;
    }

    @Override
    public boolean matchesType(TypeDescription type) {
        if (type.isInterface()) {
            return false;
        }
        // One matching declared method is enough.
        for (MethodDescription method : type.getDeclaredMethods()) {
            if (matchesMethod(method)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean matchesMethod(MethodDescription method) {
        // Constructors and static or private methods are never selected, as they do not override.
        return !method.isConstructor() && !method.isStatic() && !method.isPrivate()
                && carriesAnnotation(method.getDeclaringType(), method);
    }

    private boolean carriesAnnotation(TypeDefinition type, MethodDescription method) {
        // Candidates match by name and erased parameter types, and return types are not compared.
        // For example, in interface Api { @GET String list(); } with class Impl implements Api,
        // the method Impl.list() is found through Api. The check is then true if "javax.ws.rs.GET"
        // is in annotationNames.
        for (MethodDescription candidate : type.getDeclaredMethods().filter(ElementMatchers.named(method.getInternalName())
                .and(ElementMatchers.takesArguments(method.getParameters().asTypeList().asErasures())))) {
            for (AnnotationDescription annotation : candidate.getDeclaredAnnotations()) {
                if (annotationNames.contains(annotation.getAnnotationType().getName())) {
                    return true;
                }
            }
        }
        // The superclass is searched first and then the interfaces, each recursively, so the
        // superclass's own interfaces are reached through that recursion.
        TypeDefinition superClass = type.getSuperClass();
        if (superClass != null && carriesAnnotation(superClass, method)) {
            return true;
        }
        for (TypeDefinition anInterface : type.getInterfaces()) {
            if (carriesAnnotation(anInterface, method)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints the name set, as in "MatchMethodAnnotationFilter[javax.ws.rs.GET,
        // javax.ws.rs.POST]", because the base toString would show the null class condition.
        return getClass().getSimpleName() + annotationNames;
    }
}
