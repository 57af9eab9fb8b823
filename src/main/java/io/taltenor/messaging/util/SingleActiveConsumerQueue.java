/*
 * Spring AMQP queues that are durable, non-exclusive and kept when unused, declared with
 * RabbitMQ's single-active-consumer argument so the broker delivers to one consumer at a time
 * while the others stand by. The static helpers build that argument map either on its own or
 * merged into arguments the caller supplies.
 */
package io.taltenor.messaging.util;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.core.Queue;

public class SingleActiveConsumerQueue extends Queue {

    public SingleActiveConsumerQueue(String name) {
        super(name, /*durable=*/true, /*exclusive=*/false, /*autoDelete=*/false, getSingleActiveConsumerArguments());
    }

    public SingleActiveConsumerQueue(String name, @NotNull Map<String,Object> additionalArguments) {
        super(name, /*durable=*/true, /*exclusive=*/false, /*autoDelete=*/false, markAsSingleActiveConsumer(additionalArguments));
    }


    public static final Map<String, Object> getSingleActiveConsumerArguments() {
        return Map.of("x-single-active-consumer", true);
    }

    public static final Map<String, Object> markAsSingleActiveConsumer(@NotNull Map<String, Object> additionalArguments) {
        // The caller's map is copied, so it stays unchanged; a null map makes the HashMap
        // constructor throw.
        Map<String, Object> results = new HashMap<>(additionalArguments);
        // The flag is put after copying, so it overrides any value for this key in
        // additionalArguments.
        results.put("x-single-active-consumer", true);
        return Collections.unmodifiableMap(results);
    }

}
