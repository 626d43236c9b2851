package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

/**
 * Where an object of an instrumented call is found: the argument at a position (INVOKED_OBJECT:
 * the invoked object), then the getters or fields named in turn (MIDCUtils.gather).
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
