package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Where an interceptor finds an object of an instrumented call: the argument at a position (or
 * the invoked object, INVOKED_OBJECT), then the getters or fields named in turn ("this" is the
 * object itself, "x()" calls method x).
 */
public class MethodInvocationDataGathererConfig {

    public static final int INVOKED_OBJECT = -1;

    private final int position;
    private final String[] getterChain;

    public MethodInvocationDataGathererConfig(int position, String[] getterChain) {
        this.position = position;
        this.getterChain = getterChain;
    }

    public int getPosition() {
        return position;
    }

    public String[] getGetterChain() {
        return getterChain;
    }
}
