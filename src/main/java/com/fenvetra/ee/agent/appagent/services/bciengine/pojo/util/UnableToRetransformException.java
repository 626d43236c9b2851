package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * Classes could not be retransformed for a rule set, so its instrumentation is missing or partial.
 */
public class UnableToRetransformException extends Exception {

    public UnableToRetransformException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Logs the failure as an error of the caller named by where.
     */
    public void sendError(IADLogger logger, String where) {
        logger.error("Unable to retransform classes in " + where + ": " + getMessage(), getCause());
    }
}
