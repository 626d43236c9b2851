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
 * The web service exit call of WebServiceTemplate.marshalSendAndReceive(uri, requestPayload,
 * callback): its backend is the service's URI; the snapshot shows the operation, the XML name
 * Castor marshals the payload's class as (CastorClassDescriptorResolverInterceptor), else the
 * payload's class name.
 */
@Singleton
public class SpringWebServiceClientInterceptor extends AFastTransactionExitPointInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SpringWebServiceClientInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringWebServiceClientInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client";
    private static final String URL_PROPERTY = "URL";

    private final IFastBackendResolver backendResolver = (invokedObject, className, methodName, paramValues,
                                                          thrownException, returnValue, exitCall) -> {
        Object uri = paramValues == null || paramValues.length == 0 ? null : paramValues[0];
        return uri == null ? null : new ExitCallInfo(TransactionExitPointType.WEB_SERVICE, uri.toString(),
                Collections.singletonMap(URL_PROPERTY, uri.toString()));
    };

    @Inject
    public SpringWebServiceClientInterceptor(AFTEPConstructorArgs args) {
        super(args);
    }

    @Override
    protected IFastBackendResolver getBackendResolver(Object invokedObject, String className, String methodName,
                                                      Object[] paramValues, Throwable thrownException, Object returnValue,
                                                      IRequestDataStore context, CurrentExitCall exitCall) {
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
        Object payload = paramValues == null || paramValues.length < 2 ? null : paramValues[1];
        if (payload != null) {
            String xmlName = CastorClassDescriptorResolverInterceptor.getXMLName(payload.getClass().getName());
            exitCallDetail.setDetailString(xmlName != null ? xmlName : payload.getClass().getSimpleName());
        }
    }

    /**
     * The message is written by the template's marshaller after this call begins: no header is
     * added to it.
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
