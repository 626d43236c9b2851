package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.wordpress;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_WORDPRESS (WordPress): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPWordpressEntryPointDelegate implements IEntryPointDelegate {
}
