/*
 * Checks three class filters against Byte Buddy descriptions of a small test hierarchy. Each
 * filter is asked about types through matchesType and about methods through matchesMethod. The
 * handle overloads let the test show which filter matches on parameter types and which matches on
 * the name only.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MatchFiltersTest {

    interface Handler {
    }

    interface SpecialHandler extends Handler {
    }

    static class BaseHandler implements SpecialHandler {
        void handle(String request) {
        }

        void handle(int request) {
        }
    }

    static class ChildHandler extends BaseHandler {
    }

    static class Unrelated {
    }

    /**
     * Describes an already loaded Class, so the filters see the real hierarchy without reading
     * class files.
     */
    private static TypeDescription type(Class<?> type) {
        return TypeDescription.ForLoadedType.of(type);
    }

    /**
     * getDeclaredMethod finds the package-private handle overloads, which getMethod would not.
     */
    private static MethodDescription handle(Class<?> parameterType) throws NoSuchMethodException {
        return new MethodDescription.ForLoadedMethod(BaseHandler.class.getDeclaredMethod("handle", parameterType));
    }

    @Test
    void filtersMatchSubtypesAndOverloads() throws Exception {
        // The method part gives both the name and the parameter type names, so an overload matches
        // only if its parameter types agree.
        MatchInterfaceFilter interfaceFilter = new MatchInterfaceFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, Handler.class.getName()),
                new MethodInfo("handle", new String[]{"java.lang.String"}));
        assertTrue(interfaceFilter.matchesType(type(BaseHandler.class)));
        // ChildHandler matches through its superclass, because it gets Handler only by extending
        // BaseHandler.
        assertTrue(interfaceFilter.matchesType(type(ChildHandler.class)));
        // SpecialHandler extends Handler but is itself an interface, and the filter does not match
        // it.
        assertFalse(interfaceFilter.matchesType(type(SpecialHandler.class)));
        assertFalse(interfaceFilter.matchesType(type(Unrelated.class)));
        assertTrue(interfaceFilter.matchesMethod(handle(String.class)));
        // Rejected because the parameter is int, not java.lang.String.
        assertFalse(interfaceFilter.matchesMethod(handle(int.class)));

        MatchSuperClassNameFilter superClassFilter = new MatchSuperClassNameFilter(
                new StringMatchBoot(StringMatchBootType.EQUALS, BaseHandler.class.getName()),
                new StringMatchBoot(StringMatchBootType.EQUALS, "handle"));
        assertTrue(superClassFilter.matchesType(type(ChildHandler.class)));
        assertFalse(superClassFilter.matchesType(type(Unrelated.class)));
        // The method is matched only by an EQUALS test on the name, so the int overload matches as
        // well.
        assertTrue(superClassFilter.matchesMethod(handle(int.class)));

        MatchClassNameFilter classNameFilter = new MatchClassNameFilter(BaseHandler.class.getName(),
                new String[]{"handle"});
        assertTrue(classNameFilter.matchesType(type(BaseHandler.class)));
        // The name must be equal to the class's own name, so a subclass does not match.
        assertFalse(classNameFilter.matchesType(type(ChildHandler.class)));
        assertTrue(classNameFilter.matchesMethod(handle(String.class)));
        // Only a method name is given, so every overload of handle matches.
        assertTrue(classNameFilter.matchesMethod(handle(int.class)));
    }
}
