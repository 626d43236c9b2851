/*
 * Sets up Spring web service and REST instrumentation for the bytecode engine. The constructor
 * runs first and binds the interceptors the rules use: SpringWSInterceptor by class, the rest as
 * fast-interceptor instances. applyRules then builds transformation rules, each pairing a class
 * and method filter with an interceptor class. It submits the server rules and then the client
 * rules inside one startApplyingNewSet/finishApplyingNewSet bracket on the shared BCIRuleApplier.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchSuperClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebserviceRuleApplier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

public class SpringWSRuleApplier extends AWebserviceRuleApplier {
	private static final IADLogger logger = ADLoggerFactory
			.getLogger("com.fenvetra.SpringWSRuleApplier");

	// Rule applier used to create and apply the transformation rules
	private final BCIRuleApplier ruleApplier;

	public SpringWSRuleApplier(IBCIEngineService bciEngineService) {
		super(bciEngineService);
		// Built from the same engine service handed to the superclass, and given this class's
		// logger.
		ruleApplier = new BCIRuleApplier(logger, bciEngineService);

		// Register Interceptors
		InterceptorClassRegistryBoot.bindClass(
				SpringWSInterceptor.class.getName(), SpringWSInterceptor.class);

		// Bind the Spring fast interceptors
		ServiceComponent dagger = LifeCycleManager.getInjector();
		// When LifeCycleManager returns no injector, the four injector-supplied interceptors below
		// are skipped. The Castor interceptor after them is created with new and is bound in
		// either case.
		if (dagger != null) {
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger
					.springWebServiceClientInterceptor());
		}

		if (dagger != null) {
			
			FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger
					.springRESTClientInterceptor());

		}
		
		if (dagger != null) {
			FastInterceptorClassRegistryBoot
					.bindFastInterceptorInstance(dagger
							.springWSInterceptorPost2dot0());
		}
		
		if (dagger != null) {
			FastInterceptorClassRegistryBoot
					.bindFastInterceptorInstance(dagger
							.springRESTClientCorrelationInterceptor());
		}

		// The Castor interceptor is bound on start up.
		FastInterceptorClassRegistryBoot
				.bindFastInterceptorInstance(new CastorClassDescriptorResolverInterceptor());
	}

	public void applyRules() {
		// Server rules are applied before client rules. finishApplyingNewSet is reached only if
		// every applyInterceptor call succeeds; an UnableToRetransformException skips it and is
		// reported through sendError, tagged with this method's name.
		try {
			ruleApplier.startApplyingNewSet();
			applyServerRules();
			applyClientRules();
			ruleApplier.finishApplyingNewSet();
		} catch (UnableToRetransformException e) {
			e.sendError(logger, getClass().getSimpleName() + ".applyRules()");
		}
	}

	// Server-side rule
	private void applyServerRules() {
		// This is the one rule here filtered with MatchSuperClassNameFilter on the receiver name.
		// Every other rule in this class uses MatchClassNameFilter with an exact class name.
		StringMatchBoot classNameMatcher = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				SpringWSConstants.SPRING_WS_RECIEVER);
		StringMatchBoot methodNameMatcher = new StringMatchBoot(
				StringMatchBootType.EQUALS, "invokeInternal");
		MatchSuperClassNameFilter serverFilter = new MatchSuperClassNameFilter(
				classNameMatcher, methodNameMatcher);
		TransformationRule springWSServerRule = new TransformationRule(
				serverFilter, SpringWSInterceptor.class);
		ruleApplier.applyInterceptor(springWSServerRule);

		// Post version 2.0 server-side rule.
		StringMatchBoot classNameMatcherNew = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				SpringWSConstants.SPRING_WS_RECIEVER_NEW);
		StringMatchBoot methodNameMatcherNew = new StringMatchBoot(
				StringMatchBootType.EQUALS, "dispatch");
		MatchClassNameFilter serverFilterNew = new MatchClassNameFilter(
				classNameMatcherNew, methodNameMatcherNew);
		
		// The dispatch hook is routed to SpringWSInterceptorPost2dot0 instead of
		// SpringWSInterceptor.
		TransformationRule springWSServerRuleNew = new TransformationRule(
				serverFilterNew, SpringWSInterceptorPost2dot0.class);
		ruleApplier.applyInterceptor(springWSServerRuleNew);
		
		// RequestMappingHandlerAdapter.handleInternal reuses SpringWSInterceptorPost2dot0, so this
		// entry point and the dispatch rule above share one interceptor class.
		StringMatchBoot classNameMatcherRest = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				"org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter");
		StringMatchBoot methodNameMatcherRest = new StringMatchBoot(
				StringMatchBootType.EQUALS, "handleInternal");
		MatchClassNameFilter serverFilterRest = new MatchClassNameFilter(
				classNameMatcherRest, methodNameMatcherRest);
		
		TransformationRule springWSServerRuleRest = new TransformationRule(
				serverFilterRest, SpringWSInterceptorPost2dot0.class);
		ruleApplier.applyInterceptor(springWSServerRuleRest);

	}

	// Client-side rule
	private void applyClientRules() {
		// RestTemplate#execute Instrumentation
		StringMatchBoot classNameMatcher = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				SpringWSConstants.SPRING_WS_REST_TEMPLATE);
		// This matcher selects by method name alone, with no parameter list, on the class named by
		// SPRING_WS_REST_TEMPLATE.
		StringMatchBoot methodNameMatcher = new StringMatchBoot(
				StringMatchBootType.EQUALS, "execute");
		MatchClassNameFilter clientFilter = new MatchClassNameFilter(
				classNameMatcher, methodNameMatcher);
		TransformationRule springRESTClientRule = new TransformationRule(
				clientFilter, SpringRESTClientInterceptor.class);
		ruleApplier.applyInterceptor(springRESTClientRule);
		
		// RestTemplate#doExecute Instrumentation
		StringMatchBoot classNameMatcher1 = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				SpringWSConstants.SPRING_WS_REST_TEMPLATE);
		// doExecute on the same class gets the same SpringRESTClientInterceptor, so a call that
		// goes through both execute and doExecute passes that interceptor twice.
		StringMatchBoot methodNameMatcher1 = new StringMatchBoot(
				StringMatchBootType.EQUALS, "doExecute");
		MatchClassNameFilter clientFilter1 = new MatchClassNameFilter(
				classNameMatcher1, methodNameMatcher1);
		TransformationRule springRESTClientRule1 = new TransformationRule(
				clientFilter1, SpringRESTClientInterceptor.class);
		ruleApplier.applyInterceptor(springRESTClientRule1);

		// org.springframework.ws.client.core.WebServiceTemplate#marshalSendAndReceive
		StringMatchBoot wsTemplateClassMatch = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				"org.springframework.ws.client.core.WebServiceTemplate");
		// Unlike the name-only matchers above, MethodInfo pairs marshalSendAndReceive with the
		// parameter list in SpringWSConstants.SPRING_WS_CLIENT_METHOD_PARAMS.
		MethodInfo wsTemplateMethodInfo = new MethodInfo(
				"marshalSendAndReceive",
				SpringWSConstants.SPRING_WS_CLIENT_METHOD_PARAMS);

		MatchClassNameFilter wsClientFilter = new MatchClassNameFilter(
				wsTemplateClassMatch, wsTemplateMethodInfo);
		TransformationRule springWSRule = new TransformationRule(wsClientFilter,
				SpringWebServiceClientInterceptor.class);

		ruleApplier.applyInterceptor(springWSRule);

		// org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl#addAllDescriptors

		StringMatchBoot classNameMatcher2 = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				"org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl$DescriptorCacheImpl");

		// This rule and the setMappingLoader rule below both name their methods with exact
		// parameter lists. Both route to CastorClassDescriptorResolverInterceptor, whose single
		// instance the constructor binds unconditionally.
		MethodInfo methodInfo = new MethodInfo("addAllDescriptors",
				SpringWSConstants.ADD_ALL_DESCRIPTORS_METHOD_PARAMS);

		MatchClassNameFilter castorClassDescriptorResolverFilter = new MatchClassNameFilter(
				classNameMatcher2, methodInfo);

		TransformationRule castorClassDescriptorResolverRule = new TransformationRule(
				castorClassDescriptorResolverFilter,
				CastorClassDescriptorResolverInterceptor.class);

		ruleApplier.applyInterceptor(castorClassDescriptorResolverRule);

		// org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl#setMappingLoader

		StringMatchBoot classNameMatcher3 = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				"org.exolab.castor.xml.util.XMLClassDescriptorResolverImpl");

		MethodInfo methodInfo1 = new MethodInfo("setMappingLoader",
				SpringWSConstants.SET_MAPPING_LOADER_METHOD_PARAMS);

		MatchClassNameFilter castorClassDescriptorResolverFilter1 = new MatchClassNameFilter(
				classNameMatcher3, methodInfo1);

		TransformationRule castorClassDescriptorResolverRule1 = new TransformationRule(
				castorClassDescriptorResolverFilter1,
				CastorClassDescriptorResolverInterceptor.class);

		ruleApplier.applyInterceptor(castorClassDescriptorResolverRule1);
		
	
		// org.springframework.http.client.AbstractClientHttpRequest#execute
		// Instrumentation for client correlation
		StringMatchBoot classNameMatcher4 = new StringMatchBoot(
				StringMatchBootType.EQUALS,
				"org.springframework.http.client.AbstractClientHttpRequest");
		// At this execute hook, SpringRESTClientCorrelationInterceptor writes the correlation
		// header into the request's headers field, but only while SpringRESTClientConfiguration is
		// enabled. The rule itself is applied whatever that setting is.
		StringMatchBoot methodNameMatcher2 = new StringMatchBoot(
				StringMatchBootType.EQUALS, "execute");
		MatchClassNameFilter clientFilter2 = new MatchClassNameFilter(
				classNameMatcher4, methodNameMatcher2);
		TransformationRule rule = new TransformationRule(clientFilter2,
				SpringRESTClientCorrelationInterceptor.class);
		ruleApplier.applyInterceptor(rule);

	}

	@Override
	protected IADLogger getLogger() {
		// Supplies the same logger that the rule applier was built with.
		return logger;
	}
}
