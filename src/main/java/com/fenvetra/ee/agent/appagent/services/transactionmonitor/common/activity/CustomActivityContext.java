package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

/**
 * An in-process activity rule's context: where its object, handed between threads, is found. A
 * producer ties the object to its transaction as the method begins when onMethodBegin, else as it
 * ends. A consumer continues the tied transaction while the method runs; with
 * applyInstrumentationOnMethodEnd, the activity ends with the method and the tie is dropped.
 */
public class CustomActivityContext {

    private final MethodInvocationDataGathererConfig dataGathererConfig;
    private final boolean onMethodBegin;
    private final boolean applyInstrumentationOnMethodEnd;
    private final String name;

    public CustomActivityContext(MethodInvocationDataGathererConfig dataGathererConfig, boolean onMethodBegin,
                                 boolean applyInstrumentationOnMethodEnd, String name) {
        this.dataGathererConfig = dataGathererConfig;
        this.onMethodBegin = onMethodBegin;
        this.applyInstrumentationOnMethodEnd = applyInstrumentationOnMethodEnd;
        this.name = name;
    }

    public Object gather(Object invokedObject, Object[] paramValues) {
        return MIDCUtils.gather(dataGathererConfig, invokedObject, paramValues);
    }

    public boolean isOnMethodBegin() {
        return onMethodBegin;
    }

    public boolean isApplyInstrumentationOnMethodEnd() {
        return applyInstrumentationOnMethodEnd;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
