package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.normal;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_WEB (web): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPNormalEntryPointDelegate implements IEntryPointDelegate {
}
