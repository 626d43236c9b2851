/*
 * Records the backend and snapshot detail of marshalSendAndReceive calls, through the parent
 * exit-point interceptor calling the hooks here. One shared resolver turns the URI string in
 * paramValues[0] into a WEB_SERVICE ExitCallInfo, using the URI both as the backend's name and as
 * its URL property. addBackendCallDetailsForSnapshot labels the snapshot from the payload in
 * paramValues[1], using the names CastorClassDescriptorResolverInterceptor has collected. No
 * context is propagated: both propagation hooks are empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IFastBackendResolver;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The web service exit call of WebServiceTemplate.marshalSendAndReceive(uri, payload, callback):
 * its backend is the URI; the snapshot shows the payload's Castor XML name, else its class name.
 */
@Singleton
public class SpringWebServiceClientInterceptor extends AFastTransactionExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SpringWebServiceClientInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringWebServiceClientInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client";

    private final IFastBackendResolver backendResolver = (invokedObject, className, methodName, paramValues,
                                                          thrownException, returnValue, exitCall) ->
            paramValues[0] == null ? null : new ExitCallInfo(TransactionExitPointType.WEB_SERVICE,
                    (String) paramValues[0], Collections.singletonMap("URL", (String) paramValues[0]));

    @Inject
    public SpringWebServiceClientInterceptor(AFTEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
        // The same resolver serves every call; the context and exit call are not needed.
        return backendResolver;
    }

    @Override
    protected TransactionExitPointType getExitPointType() {
        return TransactionExitPointType.WEB_SERVICE;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject,
                                                    String className, String methodName, Object[] paramValues,
                                                    Throwable thrownException, Object returnValue,
                                                    SnapshotExitCall exitCallDetail) {
        // The request payload object of marshalSendAndReceive.
        Object payload = paramValues[1];
        if (payload != null) {
            // Castor's name is found only if the class's descriptor passed through the resolver
            // interceptor first; e.g. com.example.OrderRequest described as "order-request" shows
            // "order-request", else "OrderRequest". A null payload leaves the detail unset.
            String xmlName = CastorClassDescriptorResolverInterceptor.getXMLName(payload.getClass().getName());
            exitCallDetail.setDetailString(xmlName != null ? xmlName : payload.getClass().getSimpleName());
        }
    }

    /**
     * Empty: nothing is added to the outgoing message.
     */
    @Override
    protected void propagateTransactionContext(Object invokedObject, String className, String methodName,
                                               Object[] paramValues, Throwable thrownException, Object returnValue,
                                               ICurrentTransactionContext context, int transformationId) {
    }

    @Override
    protected void propagateTraceContext(Object invokedObject, Object[] paramValues, Throwable thrownException,
                                         Object returnValue, TraceContext traceContext) {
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
