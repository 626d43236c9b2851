package com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters;

/**
 * An instrumented method: its name and its JVM descriptor, e.g. "(Ljava/lang/String;I)V".
 */
public class MethodInfo {

    private final String name;
    private final String desc;

    public MethodInfo(String name, String desc) {
        this.name = name;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
