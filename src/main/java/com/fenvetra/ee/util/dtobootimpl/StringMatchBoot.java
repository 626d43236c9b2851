/*
 * Pairs a match type with a value and tests names against that value.
 */
package com.fenvetra.ee.util.dtobootimpl;

/**
 * A class or method name condition of a transformation rule.
 */
public class StringMatchBoot {

    private final StringMatchBootType type;
    private final String value;

    public StringMatchBoot(StringMatchBootType type, String value) {
        this.type = type;
        this.value = value;
    }

    public boolean matches(String name) {
        // Only EQUALS can give true, and it compares case-sensitively. Every other type returns
        // false, as does a null name.
        switch (type) {
            case EQUALS:
                return value.equals(name);
            default:
                return false;
        }
    }

    @Override
    public String toString() {
        return type + " " + value;
    }
}
