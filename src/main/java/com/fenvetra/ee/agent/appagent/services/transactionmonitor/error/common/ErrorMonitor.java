package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Errors of business transactions: an error given here makes the thread's current transaction an
 * error, counted in its metrics and shown in its snapshot when it ends.
 */
public class ErrorMonitor {

    private final ThreadLocalManager threadLocalManager;

    public ErrorMonitor(ThreadLocalManager threadLocalManager) {
        this.threadLocalManager = threadLocalManager;
    }

    /**
     * False when no transaction is current on this thread or there is no error.
     */
    public boolean addErrorToCurrentTransaction(IErrorObject errorObject) {
        ICurrentTransactionContext ctc = threadLocalManager.heavyDutyExtractOrCreateBTContext().getCurrentTransaction();
        if (ctc == null || errorObject == null) {
            return false;
        }
        ctc.addError(errorObject);
        return true;
    }

    // +++ error pages, from the controller's last answer: "errorPages" (every transaction) and
    // "btErrorPages" (by business transaction id, in place of the others)

    private volatile JsonNode errorPagesSource;
    private volatile ErrorPageConfig[] errorPages = new ErrorPageConfig[0];
    private final AtomicReference<Map<Long, ErrorPageConfig[]>> entityErrorPageConfigs =
            new AtomicReference<Map<Long, ErrorPageConfig[]>>(Collections.<Long, ErrorPageConfig[]>emptyMap());

    public ErrorPageConfig[] getErrorPages() {
        refreshErrorPages();
        return errorPages;
    }

    public AtomicReference<Map<Long, ErrorPageConfig[]>> getEntityErrorPageConfigs() {
        refreshErrorPages();
        return entityErrorPageConfigs;
    }

    /**
     * An error found outside an exception, such as a request for an error page: an error of the
     * thread's current transaction, if any.
     */
    public void reportError(IErrorObject errorObject) {
        addErrorToCurrentTransaction(errorObject);
    }

    /**
     * Reads the error pages again when the controller has answered anew.
     */
    private void refreshErrorPages() {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        IConfigurationChannel channel = txMonitor == null ? null : txMonitor.getConfigChannel();
        JsonNode answer = channel == null ? null : channel.getLastControllerAnswer();
        if (answer == null || answer == errorPagesSource) {
            return;
        }
        Map<Long, ErrorPageConfig[]> byTransaction = new HashMap<Long, ErrorPageConfig[]>();
        for (Iterator<Map.Entry<String, JsonNode>> fields = answer.path("btErrorPages").fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            try {
                byTransaction.put(Long.valueOf(field.getKey()), ErrorPageConfig.fromJson(field.getValue()));
            } catch (NumberFormatException e) {
                // not a business transaction id
            }
        }
        errorPages = ErrorPageConfig.fromJson(answer.get("errorPages"));
        entityErrorPageConfigs.set(byTransaction);
        errorPagesSource = answer;
    }
}
