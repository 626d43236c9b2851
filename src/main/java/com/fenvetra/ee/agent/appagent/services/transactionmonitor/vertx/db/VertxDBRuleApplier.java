/*
 * Builds and applies the bytecode rules that instrument the Vert.x SQL client for DB exit
 * tracking. The constructor puts together one rule set, correlation rules first and exit rules
 * after, and applyRules applies it through a RuleSetApplier bound to the BCI engine. The
 * correlation rules link a query across threads: producers sit on QueryExecutor.createHandler and
 * on the pooled connection's schedule, and consumers sit on schedule and on the QueryResultBuilder
 * completion methods. The exit rules place the exit, start and end interceptors on schedule and on
 * those completion methods, and bindInterceptors registers their injected instances.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;

import java.util.LinkedHashSet;
import java.util.Set;

public class VertxDBRuleApplier {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.vertx.db."+VertxDBRuleApplier.class.getSimpleName());
    /**
     * Holds the rule set built once in the constructor; applyRules only delegates to it.
     */
    private final RuleSetApplier ruleSetApplier;

    public VertxDBRuleApplier(IBCIEngineService bciEngine) {
        ruleSetApplier = new RuleSetApplier(logger,bciEngine, createVertxDBRules());
    }
    private RuleSet createVertxDBRules(){
        // Kept in insertion order: the interceptors of one method begin in the order of their
        // rules, and the exit interceptors on schedule need the transaction that the correlation
        // consumer continues there.
        Set<TransformationRule> rules = new LinkedHashSet<TransformationRule>();
        createCorrelationRules(rules);
        createExitRules(rules);
       return new RuleSet("Vertx_DB rules", rules);
    }

    private void createCorrelationRules(Set<TransformationRule> rules) {

        //Query Begin Instrumentation
        MethodInvocationDataGathererConfig dataGathererConfig = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"},0);
        // Producer on QueryExecutor.createHandler. The second argument to
        // createCustomActivityContext is false for both producers in this set and true for both
        // consumers.
        MatchClassNameFilter classNameFilter= new MatchClassNameFilter("io.vertx.sqlclient.impl.QueryExecutor",new String[]{"createHandler"});
        TransformationRule rule = new TransformationRule(classNameFilter, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig, false, false, null));
        rules.add(rule);

        //Query Running Instrumentation
        MethodInvocationDataGathererConfig dataGathererConfig1 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this", "resultHandler", "handler"},1);
        // Consumer on schedule: its gatherer starts at argument 1 and follows resultHandler and
        // then handler, one step further than the producer on the same method.
        MatchClassNameFilter classNameFilter1= new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection",new String[]{"schedule"});
        TransformationRule rule1 = new TransformationRule(classNameFilter1, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig1, true, false, null));
        rules.add(rule1);

        MethodInvocationDataGathererConfig dataGathererConfig2 = MIDCUtils.createPositionDataGathererConfig(new String[]{"this", "resultHandler"},1);
        // Producer on the same schedule method, gathering argument 1's resultHandler, the object
        // that VertxDBReflector.getPayloadForQuery also reads. It is added after the consumer
        // above, so on schedule the consumer comes first.
        MatchClassNameFilter classNameFilter2= new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection",new String[]{"schedule"});
        TransformationRule rule2 = new TransformationRule(classNameFilter2, ActivityInProcessProducerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig2, false, false, null));
        rules.add(rule2);


        //Query Completing Instrumentation
        MethodInvocationDataGathererConfig dataGathererConfig3 = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
        // Consumer on the QueryResultBuilder completion methods, gathering the invoked builder
        // itself rather than an argument.
        MatchClassNameFilter classNameFilter3= new MatchClassNameFilter("io.vertx.sqlclient.impl.QueryResultBuilder", VertxDBConstants.REQUEST_COMPLETION_METHODS);
        TransformationRule rule3 = new TransformationRule(classNameFilter3, ActivityInProcessConsumerInterceptor.class,
                CustomActivityContextHelper.createCustomActivityContext(dataGathererConfig3, true, false, null));
        rules.add(rule3);

    }

    private void createExitRules(Set<TransformationRule> rules) {
        // The exit rules match schedule by name and parameter types, while the correlation rules
        // on schedule match by name alone.
        MethodInfo methodInfo = new MethodInfo("schedule", VertxDBConstants.SCHEDULE_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter= new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection",methodInfo);
        TransformationRule rule = new TransformationRule(classNameFilter, VertxDBExitInterceptor.class);
        rules.add(rule);

        MethodInfo methodInfo1 = new MethodInfo("schedule", VertxDBConstants.SCHEDULE_METHOD_PARAMS);
        MatchClassNameFilter classNameFilter1= new MatchClassNameFilter("io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection",methodInfo1);
        // The start interceptor sits on the same schedule method and is added after the exit
        // interceptor.
        TransformationRule rule1 = new TransformationRule(classNameFilter1, VertxDBExitStartInterceptor.class);
        rules.add(rule1);

        MatchClassNameFilter classNameFilter2= new MatchClassNameFilter("io.vertx.sqlclient.impl.QueryResultBuilder", VertxDBConstants.REQUEST_COMPLETION_METHODS);
        // The end interceptor watches the same completion methods as the completion consumer rule.
        TransformationRule rule2 = new TransformationRule(classNameFilter2, VertxDBExitEndInterceptor.class);
        rules.add(rule2);
    }

    public void bindInterceptors() {
        // Without an injector this method binds nothing.
        final ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger != null) {
            // Binds one injected instance for each of the three interceptor classes that the exit
            // rules name.
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitStartInterceptor());
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.vertxDBExitEndInterceptor());
        }
    }

    public void applyRules(){
        // Applies only the rule set; binding the interceptors is the separate bindInterceptors
        // call.
        this.ruleSetApplier.applyRules();
    }
}
