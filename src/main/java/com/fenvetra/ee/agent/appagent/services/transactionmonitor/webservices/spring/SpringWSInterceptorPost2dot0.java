/*
 * Starts a transaction at a Spring MVC or Spring-WS request only when none runs on the thread,
 * named after the handler or endpoint method rather than the intercepted framework method.
 * onMethodBeginTracked checks for a running transaction, reads the correlation header for
 * handleInternal only, and merges the parent's begin state with whether this call set up the
 * correlation. The overridden initPayLoad finds the java.lang.reflect.Method by the intercepted
 * method's name and fills a cached POJOPayload with its declaring class and name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.agent.util.transactionmonitor.InterceptorStateUtils;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The entry point of Spring MVC (RequestMappingHandlerAdapter.handleInternal(request, response,
 * HandlerMethod)) and Spring-WS (MessageDispatcher.dispatch(MessageContext); an endpoint adapter's
 * invokeInternal(MessageContext, MethodEndpoint) through SpringWSInterceptor): a request with no
 * transaction on its thread starts one, named "Class.method" after the handler or endpoint method.
 * An MVC request's correlation header continues the caller's transaction.
 */
@Singleton
public class SpringWSInterceptorPost2dot0 extends APOJOEntryPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SpringWSInterceptorPost2dot0.ordinal();
    private static final String NAME = "com.fenvetra.SpringWSInterceptorPost2dot0";
    private static final String DESCRIPTION = "entry.spring.WebServices";
    /**
     * Resolved by name in getHandlerMethod through the dispatcher's own class loader; it is the
     * parameter type of the getEndpoint lookup.
     */
    private static final String MESSAGE_CONTEXT = "org.springframework.ws.context.MessageContext";

    private final TransactionMonitor txMonitor;

    @Inject
    public SpringWSInterceptorPost2dot0(ATEPConstructorArgs args) {
        super(args);
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        // A request inside a running transaction, such as invokeInternal reached from dispatch,
        // adds nothing: null state means no transaction of its own.
        if (txMonitor.getCurrentTransaction() != null) {
            return null;
        }
        // Only handleInternal's first argument is a request with getHeader; Spring-WS message
        // contexts give no header.
        String header = "handleInternal".equals(methodName) ? getCorrelationHeader(paramValues[0]) : null;
        // True only when a non-empty header was accepted by setUpCorrelation; it is carried in the
        // returned state together with the parent's.
        boolean ownsCrc = StringOperations.isNotEmpty(header) && txMonitor.setUpCorrelation(header);
        return InterceptorStateUtils.mergeStatus(
                super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId), ownsCrc);
    }

    private String getCorrelationHeader(Object request) {
        try {
            // Called reflectively by name; Types.STRING_CLASS_ARRAY selects the getHeader(String)
            // signature.
            return (String) ReflectionUtility.invokeMethod(request, "getHeader", Types.STRING_CLASS_ARRAY,
                    CorrelationHeader.HEADER_NAME);
        } catch (ReflectionException e) {
            // Logged at debug only when the exception is not marked cached; either way the header
            // counts as absent.
            if (!e.isCached()) {
                logger.debug("Unable to read the correlation header", e);
            }
            return null;
        }
    }

    @Override
    protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className,
                                             String methodName, Object[] paramValues, int transformationId) {
        Method method = getHandlerMethod(invokedObject, methodName, paramValues);
        // No Method found: the parent's payload for the intercepted call is used instead.
        if (method == null) {
            return super.initPayLoad(btContext, invokedObject, className, methodName, paramValues, transformationId);
        }
        // The context's cached instance is refilled, not a new one; e.g. a handler
        // OrderController.list gives the class name of OrderController and "list".
        POJOPayload payload = (POJOPayload) btContext.getCachedPayloadInstance(POJOPayload.class);
        return payload.init(invokedObject, method.getDeclaringClass().getName(), method.getName(), paramValues);
    }

    /**
     * For dispatch, that of the endpoint that the dispatcher's mappings find.
     */
    private Method getHandlerMethod(Object invokedObject, String methodName, Object[] paramValues) {
        try {
            Object handler;
            if ("handleInternal".equals(methodName)) {
                // handleInternal(request, response, HandlerMethod): the handler is the third
                // argument.
                handler = paramValues[2];
            } else if ("invokeInternal".equals(methodName)) {
                // invokeInternal(MessageContext, MethodEndpoint): the endpoint is the second
                // argument.
                handler = paramValues[1];
            } else {
                // dispatch(MessageContext): the dispatcher's getEndpoint(MessageContext) returns a
                // chain, whose getEndpoint is the endpoint.
                Class<?> messageContext = Class.forName(MESSAGE_CONTEXT, false, invokedObject.getClass().getClassLoader());
                Object chain = ReflectionUtility.invokeMethod(invokedObject, "getEndpoint", new Class<?>[]{messageContext},
                        paramValues[0]);
                // No mapping for the message gives a null chain, and so no Method.
                handler = chain == null ? null : ReflectionUtility.invokeMethod(chain, "getEndpoint");
            }
            // HandlerMethod and MethodEndpoint both expose getMethod, giving the
            // java.lang.reflect.Method.
            return handler == null ? null : (Method) ReflectionUtility.invokeMethod(handler, "getMethod");
        } catch (ReflectionException | ClassNotFoundException e) {
            logger.debug("Unable to find the handler of " + methodName, e);
            return null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
