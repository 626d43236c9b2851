/*
 * Decides whether a type matches by walking from it up through superClassOf until that yields
 * null, accepting the first type whose name classNameMatch accepts, so a match on any ancestor
 * counts.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.ClassMethodFilter;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;

import net.bytebuddy.description.type.TypeDescription;

/**
 * Matches the class with a matching name and every class that extends it, directly or not.
 */
public class MatchSuperClassNameFilter extends ClassMethodFilter {

    public MatchSuperClassNameFilter(StringMatchBoot superClassNameMatch, StringMatchBoot methodNameMatch) {
        super(superClassNameMatch, methodNameMatch);
    }

    @Override
    public boolean matchesType(TypeDescription type) {
        // Interfaces are refused before the walk, even when their own name would match.
        if (type.isInterface()) {
            return false;
        }
        for (TypeDescription current = type; current != null; current = superClassOf(current)) {
            if (classNameMatch.matches(current.getName())) {
                return true;
            }
        }
        return false;
    }
}
