package com.fenvetra.ee.util.javaspecific.mutable;

/**
 * A boolean a callee can set for its caller (an out parameter).
 */
public class ADBoolean {

    private boolean value;

    public ADBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
