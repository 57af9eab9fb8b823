/*
 * Enumerates AMQP header names used by the messaging code, each constant holding the exact header
 * key string.
 */
package io.taltenor.messaging;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum RabbitHeaders {

    RETRIES_COUNT("x-retries-count"),
    DEATH("x-death"),
    FIRST_DEATH_EXCHANGE("x-first-death-exchange"),
    FIRST_DEATH_QUEUE("x-first-death-queue"),
    FIRST_DEATH_REASON("x-first-death-reason"),
    CC("CC");

    private final String key;

    @Override
    public String toString() {
        // Returning the key lets a constant stand in wherever a header name string is expected.
        return getKey();
    }

}
