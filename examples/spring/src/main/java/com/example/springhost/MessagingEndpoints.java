package com.example.springhost;

import java.util.concurrent.CompletableFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.integration.annotation.Poller;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.integration.channel.DirectChannel;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.handler.AbstractMessageHandler;
import org.springframework.integration.support.MessageBuilder;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring Integration for the agent's message entry points: POST /messages/direct sends the request
 * body to the DirectChannel directOrders, whose handler runs on the sending thread; POST
 * /messages/queued to the QueueChannel queuedOrders, which a polling consumer reads. A
 * singularityheader request header goes with the message as its header of that name.
 */
@RestController
public class MessagingEndpoints {

    private static final Log log = LogFactory.getLog(MessagingEndpoints.class);

    private final ApplicationContext context;

    public MessagingEndpoints(ApplicationContext context) {
        this.context = context;
    }

    @Bean
    public DirectChannel directOrders() {
        return new DirectChannel();
    }

    @Bean
    public QueueChannel queuedOrders() {
        return new QueueChannel();
    }

    @Bean
    @ServiceActivator(inputChannel = "directOrders")
    public MessageHandler directOrdersHandler() {
        return new OrderHandler();
    }

    @Bean
    @ServiceActivator(inputChannel = "queuedOrders", poller = @Poller(fixedDelay = "500"))
    public MessageHandler queuedOrdersHandler() {
        return new OrderHandler();
    }

    /**
     * The message is sent from another thread, so that the direct channel's handler starts its own
     * transaction even where the web request is one.
     */
    @PostMapping("/messages/{channel}")
    public String send(@PathVariable String channel, @RequestBody String order,
                       @RequestHeader(name = "singularityheader", required = false) String correlationHeader) {
        MessageChannel target = context.getBean(channel + "Orders", MessageChannel.class);
        Message<String> message = MessageBuilder.withPayload(order).setHeader("singularityheader", correlationHeader).build();
        CompletableFuture.runAsync(() -> target.send(message)).join();
        return "sent " + order + " to " + channel + "\n";
    }

    static class OrderHandler extends AbstractMessageHandler {
        @Override
        protected void handleMessageInternal(Message<?> message) {
            log.info(getComponentName() + " handled order " + message.getPayload());
        }
    }
}
