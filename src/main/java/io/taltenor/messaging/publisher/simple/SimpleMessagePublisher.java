/*
 * Publishes payloads either to an exchange with a routing key computed per payload, or to a named
 * queue through the default exchange. The constructor reconfigures the passed template: it turns
 * on observations, transacted channels, a default retry template and a default exchange. These
 * settings therefore affect anyone else holding the same template. Delayed sends go to a
 * DelayQueue from the shared admin rather than straight to the target.
 */
package io.taltenor.messaging.publisher.simple;

import io.taltenor.messaging.RabbitHeaders;
import io.taltenor.messaging.publisher.MessagePublisher;
import io.taltenor.messaging.util.DelayQueue;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.retry.support.RetryTemplate;

public class SimpleMessagePublisher implements MessagePublisher {

    private final String targetExchange;
    private final String targetQueue;
    private final RabbitTemplate rabbitTemplate;
    private final Function<Object, String> routingKeyBuilder;
    private final RabbitAdmin rabbitAdmin;

    public SimpleMessagePublisher(RabbitTemplate rabbitTemplate, Exchange targetExchange,
                                  Function<Object, String> routingKeyBuilder) {
        // Only the exchange name is kept; the routing-key function decides each message's key.
        this(rabbitTemplate, targetExchange.getName(), routingKeyBuilder, null);
    }

    public SimpleMessagePublisher(RabbitTemplate rabbitTemplate, String targetExchange,
                                  Function<Object, String> routingKeyBuilder) {
        this(rabbitTemplate, targetExchange, routingKeyBuilder, null);
    }

    public SimpleMessagePublisher(RabbitTemplate rabbitTemplate, Queue targetQueue) {
        this(rabbitTemplate, null, null, targetQueue.getActualName());
    }

    public SimpleMessagePublisher(RabbitTemplate rabbitTemplate, String targetQueue) {
        this(rabbitTemplate, null, null, targetQueue);
    }

    /**
     * A null targetExchange selects queue mode, and the routing-key function is then ignored.
     */
    @SuppressWarnings("java:S1066")
    private SimpleMessagePublisher(RabbitTemplate rabbitTemplate, String targetExchange,
                                   Function<Object, String> routingKeyBuilder, String targetQueue) {
        this.targetExchange = targetExchange;
        this.targetQueue = targetQueue;
        this.rabbitTemplate = rabbitTemplate;
        this.rabbitTemplate.setObservationEnabled(true);
        // Each publish runs in a broker channel transaction, and failed sends are retried by the
        // default RetryTemplate.
        this.rabbitTemplate.setChannelTransacted(true);
        this.rabbitTemplate.setRetryTemplate(RetryTemplate.defaultInstance());
        if (targetExchange != null) {
            this.rabbitTemplate.setExchange(targetExchange);
            this.routingKeyBuilder = routingKeyBuilder;
        }
        else {
            // The empty name is the AMQP default exchange, which routes by queue name, so every
            // routing key here is the target queue.
            this.rabbitTemplate.setExchange("");
            this.routingKeyBuilder = m -> targetQueue;
        }
        this.rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
    }

    @Override
    public void send(Object payload) {
        String routingKey = routingKeyBuilder.apply(payload);
        // The exchange is passed explicitly rather than relying on the template's setting.
        rabbitTemplate.convertAndSend(targetExchange != null ? targetExchange : "", routingKey, payload);
    }

    @Override
    public void sendAfter(Object payload, Duration delay) {
        String routingKey = routingKeyBuilder.apply(payload);

        boolean isToExchange = targetExchange != null;

        // Exchange mode and queue mode use different DelayQueue factories, both given the delay in
        // milliseconds.
        DelayQueue delayQueue = isToExchange ?
                DelayQueue.getOrCreateToExchange(delay.toMillis(), targetExchange, rabbitAdmin)
                : DelayQueue.getOrCreateToQueue(delay.toMillis(), targetQueue, rabbitAdmin);

        // Published through the default exchange with the delay queue's name, so the message lands
        // directly in that queue.
        rabbitTemplate.convertAndSend("", delayQueue.getActualName(), payload, message -> {
            if (isToExchange) {
                // Under RabbitMQ's sender-selected distribution, the CC header adds the payload's
                // routing key to the message, so that key travels alongside the delay queue name.
                // Queue mode needs no extra key.
                message.getMessageProperties().setHeader(RabbitHeaders.CC.getKey(), List.of(routingKey));
            }
            return message;
        });
    }

}
