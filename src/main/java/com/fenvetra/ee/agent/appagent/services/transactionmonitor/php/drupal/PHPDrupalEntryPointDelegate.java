package com.fenvetra.ee.agent.appagent.services.transactionmonitor.php.drupal;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;

/**
 * The PHP entry point type PHP_DRUPAL (Drupal): the proxy takes
 * the transactions of this type that PHP agents report.
 */
public class PHPDrupalEntryPointDelegate implements IEntryPointDelegate {
}
