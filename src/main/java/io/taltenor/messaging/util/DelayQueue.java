/*
 * Creates and caches RabbitMQ queues that hold each message for a fixed TTL and then dead-letter
 * it to a target exchange or queue, giving a delayed delivery. The cache is keyed first by target
 * kind and name, then by delay, so each combination is built and declared through RabbitAdmin only
 * once per class loader.
 */
package io.taltenor.messaging.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

public class DelayQueue extends Queue {

    /**
     * Outer keys carry an "Exchange." or "Queue." prefix so an exchange and a queue with the same
     * name get separate inner maps, each keyed by delay in milliseconds.
     */
    private static final Map<String, Map<Long, DelayQueue>> delayQueuesByTargetThenDelay = new ConcurrentHashMap<>();


    private DelayQueue(long delayMillis, String targetName, Map<String, Object> arguments) {
        // Name example: target "orders" with a delay of 5000 gives "orders.delay.5000ms".
        super(targetName + ".delay." + delayMillis + "ms", /*durable=*/true, /*exclusive=*/false, /*autoDelete=*/true, arguments);
    }


    public static final DelayQueue getOrCreate(long delayMillis, Exchange delayedTarget, RabbitAdmin rabbitAdmin) {
        return getOrCreateToExchange(delayMillis, delayedTarget.getName(), rabbitAdmin);
    }

    public static final DelayQueue getOrCreateToExchange(long delayMillis, String exchangeName, RabbitAdmin rabbitAdmin) {
        String cacheKey = "Exchange." + exchangeName;
        return delayQueuesByTargetThenDelay.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(delayMillis, k -> {
                // With no dead-letter routing key set, expired messages reach the exchange under
                // their original routing key.
                DelayQueue result = new DelayQueue(delayMillis, exchangeName, Map.of(
                    "x-dead-letter-exchange", exchangeName,
                    "x-message-ttl", delayMillis
                ));
                // Declaring inside computeIfAbsent means a failing declare throws without caching
                // anything, so a later call tries again.
                rabbitAdmin.declareQueue(result);
                return result;
            });
    }

    public static final DelayQueue getOrCreate(long delayMillis, Queue delayedTarget, RabbitAdmin rabbitAdmin) {
        // getActualName is used so that queues whose names were generated are still resolved
        // correctly.
        return getOrCreateToQueue(delayMillis, delayedTarget.getActualName(), rabbitAdmin);
    }

    public static final DelayQueue getOrCreateToQueue(long delayMillis, String targetQueueName, RabbitAdmin rabbitAdmin) {
        String cacheKey = "Queue." + targetQueueName;
        return delayQueuesByTargetThenDelay.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>())
            .computeIfAbsent(delayMillis, k -> {
                // The dead-letter routing key is the target queue's name, so expired messages go
                // to that queue rather than keeping their own routing key.
                DelayQueue result = new DelayQueue(delayMillis, targetQueueName, Map.of(
                    "x-dead-letter-exchange", "",
                    "x-dead-letter-routing-key", targetQueueName,
                    "x-message-ttl", delayMillis
                ));
                rabbitAdmin.declareQueue(result);
                return result;
            });
    }

}
