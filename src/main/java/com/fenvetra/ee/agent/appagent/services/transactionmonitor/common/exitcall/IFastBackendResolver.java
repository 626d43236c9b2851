package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;

/**
 * Names the backend of an exit call.
 */
public interface IFastBackendResolver {

    /**
     * The backend; null when it cannot be named.
     */
    ExitCallInfo resolveBackend(Object invokedObject, String className, String methodName, Object[] paramValues,
                                Throwable thrownException, Object returnValue, CurrentExitCall exitCall);
}
