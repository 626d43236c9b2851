package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.mvc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_MVC (MVC-framework): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPMVCEntryPointDelegate implements IEntryPointDelegate {
}
