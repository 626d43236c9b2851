package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_WEB_SERVICE (web-service): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPWebServiceEntryPointDelegate implements IEntryPointDelegate {
}
