package com.fenvetra.ee.util.dtobootimpl;

/**
 * How a StringMatchBoot compares a name with its value.
 */
public enum StringMatchBootType {
    EQUALS
}
