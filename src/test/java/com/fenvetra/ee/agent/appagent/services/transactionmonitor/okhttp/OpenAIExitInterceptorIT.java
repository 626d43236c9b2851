/*
 * Checks that calls made with the OpenAI Java client through OkHttp are reported as HTTP exit
 * calls and, while the node property is on, also as OpenAI metrics per model: calls, tokens, cost,
 * errors and moderation flags. The one-time setup builds the reporter, configuration and
 * interceptor through their generated factories and binds the interceptor. Only then are the rules
 * applied with a live ByteBuddy instrumentation. It also starts a local server shaped like the API
 * and points the client at it. Each test sets the property, makes its calls inside one transaction
 * and compares the metrics it then collects. Collecting resets the registry, so the two tests do
 * not see each other's numbers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.okhttp;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.BCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor_MembersInjector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MonitorFixture;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.sun.net.httpserver.HttpServer;
import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.moderation.ModerationRequest;
import com.theokanning.openai.service.OpenAiService;

import net.bytebuddy.agent.ByteBuddyAgent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OpenAIExitInterceptorIT {

    /**
     * Shared by both tests together with the server and client below; each test reads its metrics
     * through metrics(), which collects and resets the registry.
     */
    static final MonitorFixture agent = new MonitorFixture("shop");
    static HttpServer endpoint;
    static String backend;
    static OpenAiService service;

    /**
     * The agent's parts as the component joins them, and a local endpoint in the API's shape: it
     * knows gpt-4 and local-llm, flags violence and hate/threatening.
     */
    @BeforeAll
    static void start() throws Exception {
        // The instance is not kept; only its construction with the fixture's monitor is needed
        // here.
        new TransactionMonitoringService(agent.monitor);
        OpenAIMetricsReporter reporter = new OpenAIMetricsReporter(agent.registry);
        // The configuration gets the config manager through a supplier, so the later
        // updateNodeProperties calls decide whether the OpenAI metrics are reported.
        OpenAIMetricsConfiguration configuration = OpenAIMetricsConfiguration_Factory.create(() -> agent.configManager, () -> reporter).get();
        // The interceptor instance has to be bound before the rules are applied, so the
        // instrumented client code finds it when it runs.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(OpenAIExitInterceptor_Factory.create(
                AFastTransactionExitPointInterceptor_MembersInjector.create(() -> agent.monitor, SensitiveDataScrubber::new),
                SensitiveDataScrubber::new, () -> reporter, () -> configuration).get());
        new OpenAIRuleApplier(new BCIEngineService(ByteBuddyAgent.install())).apply();

        // Port 0 lets the system pick a free port; the actual port is read back for the backend
        // name and the client's base URL.
        endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/v1/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            String answer;
            // Two categories are true and one is false, which is why only violence and
            // hateThreatening appear among the expected flagged categories.
            if (exchange.getRequestURI().getPath().equals("/v1/moderations")) {
                answer = "{\"results\":[{\"flagged\":true,\"categories\":{\"hate\":false,\"hate/threatening\":true,\"violence\":true}}]}";
            } else if (body.contains("\"gpt-4\"")) {
                answer = "{\"choices\":[],\"usage\":{\"prompt_tokens\":1000,\"completion_tokens\":500,\"total_tokens\":1500}}";
            } else if (body.contains("\"local-llm\"")) {
                answer = "{\"choices\":[],\"usage\":{\"prompt_tokens\":10,\"completion_tokens\":5,\"total_tokens\":15}}";
            } else {
                // Any other model gets a 404 with code model_not_found, which the client raises as
                // an OpenAiHttpException carrying that code.
                status = 404;
                answer = "{\"error\":{\"message\":\"no such model\",\"type\":\"invalid_request_error\",\"param\":\"model\",\"code\":\"model_not_found\"}}";
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        endpoint.start();
        // Prefix of the metric names the agent gives this local backend, host and port included.
        backend = "Backends|HTTP|127.0.0.1:" + endpoint.getAddress().getPort() + "|";
        // The default client and mapper are kept, with a five-second timeout, but the base URL is
        // replaced so every call goes to the local server.
        service = new OpenAiService(OpenAiService.defaultRetrofit(OpenAiService.defaultClient("sk-test", Duration.ofSeconds(5)),
                OpenAiService.defaultObjectMapper()).newBuilder().baseUrl("http://127.0.0.1:" + endpoint.getAddress().getPort() + "/")
                .build().create(OpenAiApi.class));
    }

    @AfterAll
    static void stop() {
        endpoint.stop(0);
    }

    static void completion(String model) {
        service.createCompletion(CompletionRequest.builder().model(model).prompt("hi").build());
    }

    /**
     * The sums of the metrics since the last collection, response times left out.
     */
    static Map<String, Object> metrics() {
        // A TreeMap keeps the names sorted, so a failed comparison prints in a stable order.
        Map<String, Object> sums = new TreeMap<String, Object>();
        for (Map<String, Object> metric : agent.registry.collectAndReset()) {
            // Response times vary from run to run, so only the other metrics are compared.
            if (!metric.get("name").toString().contains("Response Time")) {
                sums.put(metric.get("name").toString(), metric.get("sum"));
            }
        }
        return sums;
    }

    @Test
    void callsAreHttpExitsReportingPerModelCallsTokensCostErrorsAndModerationFlags() {
        agent.configManager.updateNodeProperties(Map.of("enable-openai-metrics", "true"));
        agent.monitor.startTransaction("/assistant", BusinessTransactionType.SERVLET);
        completion("gpt-4");
        service.createChatCompletion(ChatCompletionRequest.builder().model("local-llm")
                .messages(List.of(new ChatMessage("user", "hi"))).build());
        // The failing call must still raise the server's error code through the instrumented
        // client; it is the one counted in both error metrics.
        assertEquals("model_not_found", assertThrows(OpenAiHttpException.class, () -> completion("gpt-9")).code);
        service.createModeration(ModerationRequest.builder().input("hi").build());
        agent.monitor.endTransaction(null);

        Map<String, Object> expected = new TreeMap<String, Object>();
        expected.put("Business Transactions|/assistant|Calls per Minute", 1L);
        // Two completions, one chat completion and one moderation make four HTTP exits.
        expected.put(backend + "Calls per Minute", 4L);
        expected.put(backend + "Errors per Minute", 1L);
        expected.put("OpenAI|Calls per Minute", 3L);
        // 1500 gpt-4 tokens plus 15 local-llm tokens give 1515.
        expected.put("OpenAI|Tokens", 1515L);
        // gpt-4: 300 * 1000 prompt + 600 * 500 completion tokens; local-llm is unlisted (-1)
        expected.put("OpenAI|Cost", 600000L);
        expected.put("OpenAI|Errors per Minute", 1L);
        expected.put("OpenAI|gpt-4|Calls per Minute", 1L);
        expected.put("OpenAI|gpt-4|Tokens", 1500L);
        expected.put("OpenAI|gpt-4|Cost", 600000L);
        expected.put("OpenAI|local-llm|Calls per Minute", 1L);
        expected.put("OpenAI|local-llm|Tokens", 15L);
        // The -1 cost of an unlisted model is not added into the total, which stays at gpt-4's
        // 600000.
        expected.put("OpenAI|local-llm|Cost", -1L);
        expected.put("OpenAI|moderations|Calls per Minute", 1L);
        expected.put("OpenAI|moderations|Flagged Calls", 1L);
        expected.put("OpenAI|moderations|Flagged Categories|hateThreatening", 1L);
        expected.put("OpenAI|moderations|Flagged Categories|violence", 1L);
        assertEquals(expected, metrics());
    }

    @Test
    void withTheMetricsOffOnlyTheExitCallIsReported() {
        // With the property false the exit call and the business transaction are still reported,
        // but no OpenAI metric is.
        agent.configManager.updateNodeProperties(Map.of("enable-openai-metrics", "false"));
        agent.monitor.startTransaction("/assistant", BusinessTransactionType.SERVLET);
        completion("gpt-4");
        agent.monitor.endTransaction(null);

        assertEquals(Map.of("Business Transactions|/assistant|Calls per Minute", 1L, backend + "Calls per Minute", 1L), metrics());
    }
}
