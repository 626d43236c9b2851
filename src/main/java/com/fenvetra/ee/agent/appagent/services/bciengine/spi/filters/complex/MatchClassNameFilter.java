/*
 * Selects classes by their own name only, with no look at superclasses or interfaces. Methods are
 * selected either by a name condition or by a list of MethodInfo entries. The String constructors
 * wrap the class name in an EQUALS StringMatchBoot.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import net.bytebuddy.description.type.TypeDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Matches the classes whose own name matches. A class name given as a String must be equal.
 */
public class MatchClassNameFilter extends ClassMethodFilter {

    public MatchClassNameFilter(StringMatchBoot classNameMatch, StringMatchBoot methodNameMatch) {
        super(classNameMatch, methodNameMatch);
    }

    public MatchClassNameFilter(StringMatchBoot classNameMatch, MethodInfo methodInfo) {
        super(classNameMatch, Collections.singletonList(methodInfo));
    }

    /**
     * Delegates to the StringMatchBoot constructor, which wraps the MethodInfo in a one-element
     * list.
     */
    public MatchClassNameFilter(String className, MethodInfo methodInfo) {
        this(new StringMatchBoot(StringMatchBootType.EQUALS, className), methodInfo);
    }

    public MatchClassNameFilter(String className, List<MethodInfo> methodInfos) {
        super(new StringMatchBoot(StringMatchBootType.EQUALS, className), methodInfos);
    }

    /**
     * Every overload of each named method.
     */
    public MatchClassNameFilter(String className, String[] methodNames) {
        this(className, namesOnly(methodNames));
    }

    /**
     * Each name becomes its own MethodInfo with a null descriptor, so the list has one entry per
     * given name, duplicates included.
     */
    private static List<MethodInfo> namesOnly(String[] methodNames) {
        List<MethodInfo> methodInfos = new ArrayList<MethodInfo>();
        for (String methodName : methodNames) {
            methodInfos.add(new MethodInfo(methodName, null));
        }
        return methodInfos;
    }

    @Override
    public boolean matchesType(TypeDescription type) {
        // getName is the binary name, so a nested class is written "com.example.Outer$Inner" and
        // must be given that way.
        return classNameMatch.matches(type.getName());
    }
}
