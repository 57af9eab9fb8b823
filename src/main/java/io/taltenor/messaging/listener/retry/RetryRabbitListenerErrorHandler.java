/*
 * Handles listener failures by republishing the failed message to a delay queue tied to the queue
 * it was consumed from, so it is redelivered after a backoff. The attempt number is kept in the
 * x-retries-count header. Once that number exceeds maxRetries, the message is rejected without
 * requeue. Any error inside the retry path is also turned into a reject-without-requeue, so a
 * failed retry never loops back.
 */
package io.taltenor.messaging.listener.retry;

import static io.taltenor.messaging.RabbitHeaders.DEATH;
import static io.taltenor.messaging.RabbitHeaders.FIRST_DEATH_EXCHANGE;
import static io.taltenor.messaging.RabbitHeaders.FIRST_DEATH_QUEUE;
import static io.taltenor.messaging.RabbitHeaders.FIRST_DEATH_REASON;
import static io.taltenor.messaging.RabbitHeaders.RETRIES_COUNT;
import static io.taltenor.messaging.util.DelayQueue.getOrCreateToQueue;

import com.rabbitmq.client.Channel;

import io.taltenor.messaging.util.DelayQueue;

import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.api.RabbitListenerErrorHandler;
import org.springframework.amqp.rabbit.support.ListenerExecutionFailedException;

@Slf4j
public class RetryRabbitListenerErrorHandler implements RabbitListenerErrorHandler {

    private final RabbitAdmin rabbitAdmin;
    private final int maxRetries;
    private final Duration initialRetryDelay;
    private final Duration maxRetryDelay;
    private final double retryBackoffMultiplier;
    private final RabbitTemplate rabbitTemplate;

    public RetryRabbitListenerErrorHandler(RabbitTemplate rabbitTemplate, int maxRetries,
                                           Duration initialRetryDelay, Duration maxRetryDelay,
                                           double retryBackoffMultiplier) {
        this.rabbitTemplate = rabbitTemplate;
        this.maxRetries = maxRetries;
        this.initialRetryDelay = initialRetryDelay;
        this.maxRetryDelay = maxRetryDelay;
        this.retryBackoffMultiplier = retryBackoffMultiplier;
        // Admin built on the template's connection factory, used to declare delay queues on
        // demand.
        this.rabbitAdmin = new RabbitAdmin(this.rabbitTemplate.getConnectionFactory());
    }

    @Override
    @SuppressWarnings("java:S2139")
    public Object handleError(Message amqpMessage, Channel channel, org.springframework.messaging.Message<?> message,
                              ListenerExecutionFailedException exception) throws Exception {

        try {

            // A missing header counts as 0, so the first failure yields 1. The cast expects the
            // stored header to read back as an Integer.
            int retries = 1 + (Integer) amqpMessage.getMessageProperties()
                    .getHeaders().getOrDefault(RETRIES_COUNT.getKey(), 0);
            // With maxRetries 3, the fourth failure gives retries 4 and is rejected.
            if (retries > maxRetries) {
                // message will be dead lettered or discarded
                // no requeue
                log.warn("Max retries reached, discarding message: {}", amqpMessage, exception);
                //noinspection java:S2139
                throw new AmqpRejectAndDontRequeueException(exception);
            }
            // For example, with an initial delay of 10s, a multiplier of 2 and a max of 60s,
            // retries 2 gives min(20, 60) = 20, retries 3 gives 40, and retries 4 caps at 60.
            // Durations are truncated to whole seconds first. At retries 1 this yields 0, hence
            // the next line.
            long backoffDelay = Math.round(Math.min((retries - 1) * initialRetryDelay.toSeconds() * retryBackoffMultiplier, maxRetryDelay.toSeconds()));
            // use the configured initial retry delay for the first retry
            long delay = retries == 1 ? initialRetryDelay.toSeconds() : backoffDelay;

            log.debug("Retry ({}/{}) in {} seconds, message {}", retries, maxRetries, delay, amqpMessage);

            DelayQueue delayQueue = getOrCreateToQueue(delay * 1000,
                    amqpMessage.getMessageProperties().getConsumerQueue(),
                    rabbitAdmin);

            // Stores the new count so the next failure continues from it.
            amqpMessage.getMessageProperties().setHeader(RETRIES_COUNT.getKey(), retries);
            // Copies the received delivery mode so a persistent message stays persistent when
            // republished.
            amqpMessage.getMessageProperties().setDeliveryMode(amqpMessage.getMessageProperties().getReceivedDeliveryMode());
            // Strips dead-letter headers from earlier trips so the republished message carries
            // only its retry count.
            amqpMessage.getMessageProperties().getHeaders().remove(DEATH.getKey());
            amqpMessage.getMessageProperties().getHeaders().remove(FIRST_DEATH_EXCHANGE.getKey());
            amqpMessage.getMessageProperties().getHeaders().remove(FIRST_DEATH_QUEUE.getKey());
            amqpMessage.getMessageProperties().getHeaders().remove(FIRST_DEATH_REASON.getKey());
            // The delay queue's name is used as the routing key.
            rabbitTemplate.send(delayQueue.getActualName(), amqpMessage);

            log.debug("Sent retry ({}/{}), message: {}", retries, maxRetries, amqpMessage);

        }
        catch (AmqpRejectAndDontRequeueException e) {
            //noinspection java:S2139
            throw e;
        }
        catch (Throwable e) {
            log.error("Exception processing retry of {}", amqpMessage, e);
            throw new AmqpRejectAndDontRequeueException(e);
        }
        // Returning normally marks the delivery handled; the retry copy now waits in the delay
        // queue.
        return null;
    }

}
