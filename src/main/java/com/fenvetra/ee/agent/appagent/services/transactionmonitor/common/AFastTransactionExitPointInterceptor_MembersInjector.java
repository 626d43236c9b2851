/*
 * Copies a TransactionMonitor and a SensitiveDataScrubber into the txMonitor and
 * sensitiveDataScrubber fields of an interceptor of any subtype T, drawing each one from its
 * Provider at the moment of injection.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Sets the injected fields (txMonitor, sensitiveDataScrubber) of any exit point interceptor, as a
 * generated Dagger members injector would; the component hands it to the interceptor's _Factory.
 */
public final class AFastTransactionExitPointInterceptor_MembersInjector<T extends AFastTransactionExitPointInterceptor>
        implements MembersInjector<T> {

    /**
     * Providers are kept rather than values, because get is called on every injectMembers, so each
     * instance receives whatever its provider yields at that moment.
     */
    private final Provider<TransactionMonitor> txMonitorProvider;
    private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

    public AFastTransactionExitPointInterceptor_MembersInjector(Provider<TransactionMonitor> txMonitorProvider,
                                                               Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        this.txMonitorProvider = txMonitorProvider;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
    }

    /**
     * The static factory fixes T at each call site, so one injector class serves every interceptor
     * subclass.
     */
    public static <T extends AFastTransactionExitPointInterceptor> MembersInjector<T> create(
            Provider<TransactionMonitor> txMonitorProvider, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
        return new AFastTransactionExitPointInterceptor_MembersInjector<T>(txMonitorProvider, sensitiveDataScrubberProvider);
    }

    @Override
    public void injectMembers(T instance) {
        instance.txMonitor = txMonitorProvider.get();
        instance.sensitiveDataScrubber = sensitiveDataScrubberProvider.get();
    }
}
