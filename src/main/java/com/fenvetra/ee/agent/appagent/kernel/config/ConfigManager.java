package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Keeps every registered @NodeProperty method and gives it the value it should have now: the
 * controller's, or the annotation's default while the controller sends none. A method is called
 * only when that value differs from the one it got last; a failing listener is logged, never
 * thrown to the caller.
 */
@Singleton
public class ConfigManager implements IConfigManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.ConfigManager");

    private final Provider<? extends IConfigurationChannel> configChannelProvider;
    private final List<Registration> registrations = new ArrayList<Registration>();

    @Inject
    public ConfigManager(Provider<? extends IConfigurationChannel> configChannelProvider) {
        this.configChannelProvider = configChannelProvider;
    }

    @Override
    public synchronized void registerConfigPropertyChangeListener(Object listener) {
        NodePropertyListener listenerAnnotation = listener.getClass().getAnnotation(NodePropertyListener.class);
        String listenerId = listenerAnnotation != null ? listenerAnnotation.id() : listener.getClass().getName();
        for (Method method : listener.getClass().getMethods()) {
            NodeProperty property = method.getAnnotation(NodeProperty.class);
            if (property == null) {
                continue;
            }
            if (method.getParameterCount() != 1) {
                logger.warn(listenerId + "." + method.getName() + " is a @NodeProperty method without exactly one argument; ignored");
                continue;
            }
            method.setAccessible(true);
            Registration registration = new Registration(listener, listenerId, method, property);
            registrations.add(registration);
            registration.deliver(property.defaultValue());
        }
    }

    /**
     * The node properties of the controller's latest answer. A property it no longer sends goes
     * back to its default.
     */
    public synchronized void updateNodeProperties(Map<String, String> nodeProperties) {
        for (Registration registration : registrations) {
            String key = registration.property.key();
            String value = nodeProperties.containsKey(key) ? nodeProperties.get(key) : registration.property.defaultValue();
            if (!value.equals(registration.lastValue)) {
                logger.info("Node property [" + key + "] is now [" + value + "] for " + registration.listenerId);
                registration.deliver(value);
            }
        }
    }

    @Override
    public IConfigurationChannel getIConfigChannel() {
        return configChannelProvider.get();
    }

    /**
     * "true"/"false" (any case), whole numbers for int and long, any number for double, or the
     * string itself; anything else throws IllegalArgumentException.
     */
    static Object convert(String value, Class<?> type) {
        String trimmed = value.trim();
        if (type == String.class) {
            return value;
        } else if (type == boolean.class || type == Boolean.class) {
            if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
                return Boolean.valueOf(trimmed);
            }
            throw new IllegalArgumentException("not true or false");
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(trimmed);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(trimmed);
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(trimmed);
        }
        throw new IllegalArgumentException("unsupported argument type " + type.getName());
    }

    private static final class Registration {
        final Object listener;
        final String listenerId;
        final Method method;
        final NodeProperty property;
        String lastValue;

        Registration(Object listener, String listenerId, Method method, NodeProperty property) {
            this.listener = listener;
            this.listenerId = listenerId;
            this.method = method;
            this.property = property;
        }

        /**
         * The value counts as delivered even when it can't be converted, so a bad value is
         * reported once, not on every answer.
         */
        void deliver(String value) {
            lastValue = value;
            Object argument;
            try {
                argument = convert(value, method.getParameterTypes()[0]);
            } catch (IllegalArgumentException e) {
                logger.warn("Node property [" + property.key() + "] value [" + value + "] does not fit "
                        + listenerId + "." + method.getName() + ": " + e.getMessage());
                return;
            }
            try {
                method.invoke(listener, argument);
            } catch (InvocationTargetException e) {
                logger.error(listenerId + "." + method.getName() + " failed on node property [" + property.key() + "]", e.getCause());
            } catch (Throwable t) {
                logger.error("Unable to call " + listenerId + "." + method.getName(), t);
            }
        }
    }
}
