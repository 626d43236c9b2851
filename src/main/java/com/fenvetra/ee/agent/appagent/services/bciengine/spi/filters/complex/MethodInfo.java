package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex;

import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;

import java.util.List;

/**
 * A method named in a filter: its name ("<init>" for a constructor) and its parameter type names
 * ("java.lang.String", "int", "java.lang.String[]", "a.b.Outer$Inner"). Without parameter types
 * the name matches every overload.
 */
public class MethodInfo {

    private final String name;
    private final String[] paramTypes;

    public MethodInfo(String name, String[] paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public boolean matches(MethodDescription method) {
        if (!name.equals(method.getInternalName())) {
            return false;
        }
        if (paramTypes == null) {
            return true;
        }
        List<TypeDescription> params = method.getParameters().asTypeList().asErasures();
        if (params.size() != paramTypes.length) {
            return false;
        }
        for (int i = 0; i < paramTypes.length; i++) {
            if (!paramTypes[i].equals(params.get(i).getActualName())) {
                return false;
            }
        }
        return true;
    }
}
