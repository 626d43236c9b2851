/*
 * Answers /openai by asking an OpenAI-style API, through the OpenAiService client, for a
 * completion, a chat completion and a moderation of one text, then writes the results as
 * plain-text lines. The work runs on a worker thread because every client call blocks. An HTTP
 * error from the first two calls becomes one line of the page, and the moderation call still runs
 * afterwards.
 */
package com.example.undertowhost;

import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.client.OpenAiApi;
import com.theokanning.openai.completion.CompletionRequest;
import com.theokanning.openai.completion.chat.ChatCompletionRequest;
import com.theokanning.openai.completion.chat.ChatMessage;
import com.theokanning.openai.moderation.Moderation;
import com.theokanning.openai.moderation.ModerationRequest;
import com.theokanning.openai.service.OpenAiService;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.time.Duration;
import java.util.Deque;
import java.util.List;

/**
 * /openai?model=&lt;model&gt;&amp;text=&lt;text&gt;: a completion, a chat completion and a moderation of the
 * text through the OpenAI Java client, answered from a worker thread. The client calls the base URL
 * of the system property "openai.baseUrl" (default http://127.0.0.1:18601/, the stand-in
 * stubs/openai).
 */
public class OpenAIPage implements HttpHandler {

    /**
     * The Retrofit instance is rebuilt here so that its base URL can come from openai.baseUrl. The
     * API key is a fixed literal, and each call times out after 10 seconds.
     */
    private final OpenAiService service = new OpenAiService(OpenAiService.defaultRetrofit(
                    OpenAiService.defaultClient("sk-local", Duration.ofSeconds(10)), OpenAiService.defaultObjectMapper())
            .newBuilder().baseUrl(System.getProperty("openai.baseUrl", "http://127.0.0.1:18601/")).build()
            .create(OpenAiApi.class));

    public void handleRequest(HttpServerExchange exchange) {
        // Blocking is not allowed on the I/O thread. dispatch therefore hands the exchange to a
        // worker thread, which calls this method again and passes this check.
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        // Absent query parameters fall back to defaults, so a bare /openai asks the default model
        // about "hello".
        String model = parameter(exchange, "model", "gpt-3.5-turbo");
        String text = parameter(exchange, "text", "hello");
        StringBuilder page = new StringBuilder();
        try {
            // Only the first choice of each answer is read.
            page.append("completion: ").append(service.createCompletion(CompletionRequest.builder().model(model)
                    .prompt(text).build()).getChoices().get(0).getText()).append('\n');
            page.append("chat: ").append(service.createChatCompletion(ChatCompletionRequest.builder().model(model)
                    .messages(List.of(new ChatMessage("user", text))).build()).getChoices().get(0).getMessage()
                    .getContent()).append('\n');
        } catch (OpenAiHttpException e) {
            // Both calls share one try block, so a failed completion also skips the chat call. The
            // line records the HTTP status, the API's error code and the message.
            page.append("error ").append(e.statusCode).append(' ').append(e.code).append(": ").append(e.getMessage()).append('\n');
        }
        // Moderation sits outside the try block, so an HTTP error here propagates out of
        // handleRequest and the page is not sent.
        Moderation moderation = service.createModeration(ModerationRequest.builder().input(text).build()).getResults().get(0);
        page.append("moderation: flagged ").append(moderation.isFlagged()).append(' ').append(moderation.getCategories()).append('\n');
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain");
        exchange.getResponseSender().send(page.toString());
    }

    /**
     * Returns the first value of a query parameter, or the fallback when the parameter is absent.
     * For example, ?text=a&text=b gives "a".
     */
    private static String parameter(HttpServerExchange exchange, String name, String otherwise) {
        Deque<String> values = exchange.getQueryParameters().get(name);
        return values == null ? otherwise : values.getFirst();
    }
}
