package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.cli;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_CLI (command-line scripts): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPCLIEntryPointDelegate implements IEntryPointDelegate {
}
