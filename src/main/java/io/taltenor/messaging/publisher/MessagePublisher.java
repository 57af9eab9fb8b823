/*
 * Contract for publishing a payload either at once or after a given delay.
 */
package io.taltenor.messaging.publisher;

import java.time.Duration;

public interface MessagePublisher {

    void send(Object payload);

    void sendAfter(Object payload, Duration delay);

}
