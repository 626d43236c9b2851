/*
 * Adds a correlation header to outgoing Spring HTTP client requests at method entry. When
 * SpringRESTClientConfiguration reports enabled and a current transaction exists, it asks
 * TxCorrelator for the header value. It then writes that value into the intercepted object's
 * headers field by reflection. Nothing is carried from begin to end, because onMethodBeginTracked
 * always returns null and onMethodEndTracked does nothing. The transaction service is held lazily
 * and resolved on first use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;

import dagger.Lazy;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Spring REST client correlation interceptor; adds the correlation header to outgoing requests.
 */
@Singleton
public class SpringRESTClientCorrelationInterceptor extends AFastTrackedMethodInterceptor {

    private static final String NAME = "com.fenvetra.SpringRESTClientCorrelationInterceptor";
    private static final String DESCRIPTION = "exit.spring.WebServices.Client.Correlation";
    /**
     * The id is the ordinal of this class's entry in FastInterceptorClassRegistry.Id, so
     * reordering that enum changes the value getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringRESTClientCorrelationInterceptor.ordinal();
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http.SpringRESTClientCorrelationInterceptor");

    private static final String HEADERS_FIELD = "headers";
    private static final String SET_METHOD = "set";

    /**
     * Lazy, so the transaction service is resolved on the first enabled request and not when the
     * interceptor is built.
     */
    private final Lazy<TransactionMonitoringService> transactionMonitoringService;
    private final TxCorrelator txCorrelator;
    private final SpringRESTClientConfiguration springRESTClientConfiguration;

    @Inject
    public SpringRESTClientCorrelationInterceptor(Lazy<TransactionMonitoringService> transactionMonitoringService, TxCorrelator txCorrelator, SpringRESTClientConfiguration springRESTClientConfiguration) {
        this.transactionMonitoringService = transactionMonitoringService;
        this.txCorrelator = txCorrelator;
        this.springRESTClientConfiguration = springRESTClientConfiguration;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {

        // This is checked first so that, with correlation off, no transaction lookup and no
        // reflection happen at all.
        if (!springRESTClientConfiguration.isEnabled()) {
            return null;
        }

        ITransactionMonitor transactionMonitor = transactionMonitoringService.get().getTransactionMonitorInstance();
        ICurrentTransactionContext ctc = transactionMonitor.getCurrentTransaction();

        // Without a current transaction there is nothing to correlate, so the request goes out
        // unchanged and an error is logged.
        if (ctc == null) {
            logger.error("No CTC present. Correlation Header will not be added");
            return null;
        }

        // Get the correlation header from the transaction
        String correlationHeader = txCorrelator.getCorrelationHeader(ctc, false);
        try {

            // Get the headers field
            Object headers = ReflectionUtility.getField(invokedObject, HEADERS_FIELD, true);

            // Add the correlation header
            ReflectionUtility.invokeMethod(headers, SET_METHOD, Types.STRING_STRING_CLASS_ARRAY, new String[]{"singularityheader", correlationHeader});
        } catch (ReflectionException e) {
            // Failures whose isCached() is true are dropped without logging. In either case the
            // exception is caught here and never reaches the intercepted call.
            if (!e.isCached()) {
                logger.error("Unable to set Correlation header", e);
            }
        }

        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // no-op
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
