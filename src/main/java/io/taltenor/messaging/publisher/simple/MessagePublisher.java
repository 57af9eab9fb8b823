/*
 * Contract with two operations taking any Object payload, one also taking a Duration.
 */
package io.taltenor.messaging.publisher.simple;

import java.time.Duration;

public interface MessagePublisher {

    void send(final Object payload);

    void sendAfter(final Object payload, final Duration duration);

}
