package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

/**
 * The fast interceptors; each one's id is the ordinal of its constant.
 */
public class FastInterceptorClassRegistry {

    public enum Id {
        JaxRsAnnotationEntryInterceptor,
        OpenAIExitInterceptor,
        QuarkusRestClientMarkerInterceptor,
        QuarkusRestClientExitInterceptor,
        QuarkusRestClientExitStartInterceptor,
        QuarkusRestClientExitEndInterceptor,
        SpringIntegrationMessageHandlerEntryInterceptor,
        SpringIntegrationReceiveEntryInterceptor,
        SpringRESTClientCorrelationInterceptor,
        SpringRESTClientInterceptor,
        SpringWebServiceClientInterceptor,
        SpringWSInterceptorPost2dot0,
        CastorClassDescriptorResolverInterceptor,
        UndertowAsyncEntryStartInterceptor,
        UndertowAsyncEntryCompletionInterceptor,
        UndertowHttpErrorCodeInterceptor,
        VertxDBExitInterceptor,
        VertxDBExitStartInterceptor,
        VertxDBExitEndInterceptor,
        ActivityInProcessProducerInterceptor,
        ActivityInProcessConsumerInterceptor,
        GenericConsumerInterceptor,
        AsyncJerseyClientExitPointInterceptor,
        AsyncJerseyClientExitStartInterceptor,
        AsyncJerseyClientExitEndInterceptor
    }
}
