/*
 * Checks, against a local PostgreSQL server, that queries sent through the Vert.x SQL client
 * during a business transaction become exit calls with a database backend and normalized SQL.
 * Setup points the LifeCycleManager's static injector at a fresh ServiceComponent, because the
 * JDBC configuration is read through it. An async-exit registrar, whose controller client is
 * stubbed, registers the Vert.x DB info before any query runs. The exit, start and end
 * interceptors and the in-process activity interceptors are then bound, and the rules are applied.
 * After one good query and one failing query in a "/orders" transaction, the test checks the
 * snapshot's exit calls and the backend metrics.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor_MembersInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.rest.ControllerHttpClient;

import io.vertx.core.Future;
import io.vertx.pgclient.PgBuilder;
import io.vertx.pgclient.PgConnectOptions;
import io.vertx.sqlclient.Pool;
import io.vertx.sqlclient.Tuple;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against the PostgreSQL server of this machine (127.0.0.1:5432, database test, trust auth).
 */
class VertxDBExitTest {

    @Test
    void queriesInATransactionAreAsyncJdbcExitCallsOfItsDatabaseWithTheirNormalizedSql() throws Exception {
        MonitorFixture agent = new MonitorFixture("Shop");
        // The injector field is private and static, so it is set by reflection with a null target.
        Field injector = LifeCycleManager.class.getDeclaredField("injector");
        injector.setAccessible(true);
        injector.set(null, new ServiceComponent(new AgentSystemProperties(null) {
        }, ByteBuddyAgent.install(), null));
        AsyncExitADDRegistrar registrar = new AsyncExitADDRegistrar(new ControllerHttpClient(new AgentSystemProperties(null) {
        }) {
            @Override
            public JsonNode post(String path, Object body) {
                // Answers every post locally with a small JSON object, so registration needs no
                // network.
                return new ObjectMapper().createObjectNode().put("Vertx DB Client", 3);
            }
        }, AgentSchedulerManager.getAgentGlobalScheduler());
        AsyncExitADDRegInfoRegistry registry = new AsyncExitADDRegInfoRegistry();
        // Queues the Vert.x DB registration info; the run call below handles that queue at once on
        // this thread, before any exit is recorded.
        registrar.getRegisteredIdOrQueueForRegistration(registry.getVertxDBAddRegInfo());
        registrar.run();
        VertxDBExitInterceptor exit = new VertxDBExitInterceptor(registrar, registry, new VertxDBReflector(),
                LifeCycleManager.getInjector().getJDBCConfiguration());
        // Gives the exit interceptor its monitor supplier and scrubber factory by member
        // injection, since the constructor above does not take them.
        AFastTransactionExitPointInterceptor_MembersInjector.<VertxDBExitInterceptor>create(() -> agent.monitor,
                SensitiveDataScrubber::new).injectMembers(exit);
        for (AFastTrackedMethodInterceptor interceptor : Arrays.asList(exit,
                new VertxDBExitStartInterceptor(new ATEPConstructorArgs(agent.monitor, agent.traceContextConfiguration)),
                new VertxDBExitEndInterceptor(new AFTEPConstructorArgs(agent.monitor), registry, registrar, new SensitiveDataScrubber()),
                new ActivityInProcessProducerInterceptor(agent.monitor), new ActivityInProcessConsumerInterceptor(agent.monitor))) {
            FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(interceptor);
        }
        // Rewrites the Vert.x client classes only after all five interceptors are bound.
        new VertxDBRuleApplier(new BCIEngineService(ByteBuddyAgent.install())).applyRules();

        Pool pool = PgBuilder.pool().connectingTo(new PgConnectOptions().setHost("127.0.0.1").setPort(5432)
                .setDatabase("test").setUser("postgres")).build();
        try {
            ICurrentTransactionContext ctc = agent.monitor.startTransaction("/orders", BusinessTransactionType.SERVLET);
            // The prepared query binds 2 to $1 and adds 40, so the row's answer is 42; await
            // returns the RowSet whose first row is read.
            assertEquals(42, await(pool.preparedQuery("SELECT $1::int + 40 AS answer").execute(Tuple.of(2)))
                    .iterator().next().getInteger("answer"));
            // A missing table fails the Future; await then throws ExecutionException, and the
            // failed query is still recorded as an exit.
            ExecutionException failure = assertThrows(ExecutionException.class,
                    () -> await(pool.query("SELECT * FROM vertx_host_missing WHERE id = 7").execute()));
            // The transaction is ended before its snapshot is read, so both exit calls are
            // present.
            agent.monitor.endTransaction(null);

            List<SnapshotExitCall> exitCalls = ctc.getSnapshot().getExitCalls();
            assertEquals(2, exitCalls.size());
            String backend = exitCalls.get(0).getBackendName();
            assertTrue(backend.matches("test-127\\.0\\.0\\.1-PostgreSQL-\\d+\\.\\d+"), backend);
            // Normalization replaces literal numbers with "?" (40 and 7 here) but keeps the "$1"
            // placeholder and the "::int" cast.
            assertEquals(List.of("SELECT $1::int + ? AS answer", "SELECT * FROM vertx_host_missing WHERE id = ?"),
                    List.of(exitCalls.get(0).getDetailString(), exitCalls.get(1).getDetailString()));
            assertEquals("[Query Type=SELECT, Statement Type=Query]",
                    Arrays.toString(Arrays.copyOf(exitCalls.get(0).getProperties(), 2)));
            assertNull(exitCalls.get(0).getErrorDetails());
            assertTrue(exitCalls.get(1).getErrorDetails().contains("vertx_host_missing"), exitCalls.get(1).getErrorDetails());
            Map<String, Long> counts = new HashMap<String, Long>();
            for (Map<String, Object> metric : agent.registry.collectAndReset()) {
                counts.put((String) metric.get("name"), (Long) metric.get("count"));
            }
            // Each of the two queries adds one call and one response-time sample to the same
            // backend; only the failing one adds an error.
            assertEquals(2L, counts.get("Backends|JDBC|" + backend + "|Calls per Minute"));
            assertEquals(2L, counts.get("Backends|JDBC|" + backend + "|Average Response Time (ms)"));
            assertEquals(1L, counts.get("Backends|JDBC|" + backend + "|Errors per Minute"));
        } finally {
            pool.close();
        }
    }

    /**
     * Waits at most 20 seconds; a failed Future comes out as ExecutionException and a timeout as
     * TimeoutException.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(20, TimeUnit.SECONDS);
    }
}
