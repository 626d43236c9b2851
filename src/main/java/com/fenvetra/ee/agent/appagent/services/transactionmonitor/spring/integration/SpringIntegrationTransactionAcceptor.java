package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor.POJOPayload;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

/**
 * A handled or received message is a business transaction when it continues a caller's (its
 * correlation header was set up) or when Spring Integration entry point detection is on. It is
 * named by the component it reached: the handler's or channel's bean name (NamedComponent), else
 * "SimpleClassName.methodName".
 */
public class SpringIntegrationTransactionAcceptor implements ITransactionAcceptor {

    private final ITransactionMonitor txMonitor;

    public SpringIntegrationTransactionAcceptor(ITransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    @Override
    public String getTransactionName(IMatchPointPayload payload) {
        if (txMonitor.getBTContext().getCurrentRequestContext() == null
                && !txMonitor.isSpringIntegrationEntryPointDetectionEnabled()) {
            return null;
        }
        POJOPayload pojoPayload = (POJOPayload) payload;
        try {
            Object componentName = ReflectionUtility.invokeMethod(pojoPayload.getInvokedObject(), "getComponentName");
            if (componentName != null) {
                return componentName.toString();
            }
        } catch (ReflectionException e) {
            // not a named component
        }
        String className = pojoPayload.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + pojoPayload.getMethodName();
    }

    @Override
    public BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.POJO;
    }
}
