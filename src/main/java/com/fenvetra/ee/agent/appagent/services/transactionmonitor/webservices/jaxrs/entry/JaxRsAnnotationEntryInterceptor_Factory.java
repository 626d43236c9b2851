/*
 * Builds JaxRsAnnotationEntryInterceptor for dependency injection. The four constructor
 * dependencies are held as Providers and are resolved only when get is called. The members
 * injector is then applied to the new instance before it is returned. create only wraps the
 * constructor, and get itself makes a new interceptor on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.JaxRsTransactionAcceptor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JaxRsAnnotationEntryInterceptor_Factory implements Factory<JaxRsAnnotationEntryInterceptor>
{
    /**
     * Applied after construction to fill any injected members of the interceptor.
     */
    private final MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector;
    private final Provider<ATEPConstructorArgs> argsProvider;
    private final Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;
    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;
    public JaxRsAnnotationEntryInterceptor_Factory(
        MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector,
            Provider<ATEPConstructorArgs> argsProvider,
            Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
            Provider<ThreadLocalManager> threadLocalManagerProvider,
            Provider<TraceContextConfiguration> traceContextConfigurationProvider
        )  
    {
        // These checks run only when JVM assertions are enabled; otherwise a null provider is
        // stored and the failure surfaces later, when get calls it.
        assert jaxRsAnnotationEntryInterceptorMembersInjector != null;
        this.jaxRsAnnotationEntryInterceptorMembersInjector = jaxRsAnnotationEntryInterceptorMembersInjector;
        assert argsProvider != null;
        this.argsProvider = argsProvider;
        assert jaxRsTransactionAcceptorProvider != null;
        this.jaxRsTransactionAcceptorProvider = jaxRsTransactionAcceptorProvider;
        assert threadLocalManagerProvider != null;
        this.threadLocalManagerProvider = threadLocalManagerProvider;
        assert traceContextConfigurationProvider != null;
        this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    }

    @Override public JaxRsAnnotationEntryInterceptor get() {
        // Providers are called in constructor parameter order. Member injection then runs on the
        // constructed object, and that same object is returned.
        return MembersInjectors.injectMembers(jaxRsAnnotationEntryInterceptorMembersInjector, new JaxRsAnnotationEntryInterceptor(
            argsProvider.get(),
            jaxRsTransactionAcceptorProvider.get(),
            threadLocalManagerProvider.get(),
            traceContextConfigurationProvider.get()
        ));
    }

    public static Factory<JaxRsAnnotationEntryInterceptor> create(
        MembersInjector<JaxRsAnnotationEntryInterceptor> jaxRsAnnotationEntryInterceptorMembersInjector,
            Provider<ATEPConstructorArgs> argsProvider,
            Provider<JaxRsTransactionAcceptor> jaxRsTransactionAcceptorProvider,
            Provider<ThreadLocalManager> threadLocalManagerProvider,
            Provider<TraceContextConfiguration> traceContextConfigurationProvider
        ) {  
        return new JaxRsAnnotationEntryInterceptor_Factory(jaxRsAnnotationEntryInterceptorMembersInjector, argsProvider, jaxRsTransactionAcceptorProvider, threadLocalManagerProvider, traceContextConfigurationProvider);
    }
}
