/*
 * Exercises SimpleMessagePublisher on a live broker with its two kinds of target. One is a topic
 * exchange, with a routing key built from each payload; the other is a queue reached by name.
 * Every name hangs off a random UUID, and each queue a test declares or expects the publisher to
 * create is recorded in queues. deleteDeclared removes those queues and the exchange after each
 * test. The delayed cases check that nothing is there right after sending and that the payload
 * arrives no sooner than DELAY.
 */
package io.taltenor.messaging.publisher.simple;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.messaging.TestHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestHost.class)
class SimpleMessagePublisherTest {

    static final Duration DELAY = Duration.ofSeconds(1);

    @Autowired
    ConnectionFactory connectionFactory;

    @Autowired
    RabbitAdmin rabbitAdmin;

    final String name = "platform-messaging-test.send." + UUID.randomUUID();
    /**
     * The exchange is non-durable and auto-delete; deleteDeclared still deletes it explicitly.
     */
    final TopicExchange exchange = new TopicExchange(name, false, true);
    final List<String> queues = new ArrayList<>();

    @AfterEach
    void deleteDeclared() {
        queues.forEach(rabbitAdmin::deleteQueue);
        rabbitAdmin.deleteExchange(exchange.getName());
    }

    String queue(String suffix) {
        // declareQueue returns the declared name, which is recorded for cleanup.
        queues.add(rabbitAdmin.declareQueue(new Queue(name + suffix, false)));
        return name + suffix;
    }

    /** A queue bound to the test exchange under Key.hello, with the publisher that builds Key.{payload}. */
    SimpleMessagePublisher exchangePublisher(String bound) {
        rabbitAdmin.declareExchange(exchange);
        rabbitAdmin.declareBinding(BindingBuilder.bind(new Queue(bound)).to(exchange).with("Key.hello"));
        // The key function turns payload "hello" into "Key.hello", which matches the binding, so
        // that payload reaches the bound queue.
        return new SimpleMessagePublisher(new RabbitTemplate(connectionFactory), exchange, payload -> "Key." + payload);
    }

    @Test
    void sendsToAnExchangeUnderTheBuiltRoutingKeyOrToAQueue() {
        RabbitTemplate receiver = new RabbitTemplate(connectionFactory);
        String bound = queue(".bound");
        String direct = queue(".direct");

        exchangePublisher(bound).send("hello");
        // Given just a queue name, the publisher sends through the default exchange to that queue.
        new SimpleMessagePublisher(new RabbitTemplate(connectionFactory), direct).send("direct");

        assertThat(receiver.receiveAndConvert(bound, 5000)).isEqualTo("hello");
        assertThat(receiver.receiveAndConvert(direct, 5000)).isEqualTo("direct");

        // No exchange or queue by this name exists, and send is expected to report that as an
        // AmqpException.
        SimpleMessagePublisher toMissing = new SimpleMessagePublisher(new RabbitTemplate(connectionFactory),
                name + ".missing", payload -> "Key." + payload);
        assertThatThrownBy(() -> toMissing.send("lost")).isInstanceOf(AmqpException.class);
    }

    @Test
    void sendsAfterTheDelayToAnExchangeOrToAQueue() {
        String bound = queue(".bound");
        String direct = queue(".direct");
        // The delay queues the publisher is expected to create are named from the target plus the
        // delay in milliseconds, e.g. name + ".delay.1000ms". They are listed only so
        // deleteDeclared removes them.
        queues.add(name + ".delay." + DELAY.toMillis() + "ms");
        queues.add(direct + ".delay." + DELAY.toMillis() + "ms");

        assertArrivesAfterTheDelay(() -> exchangePublisher(bound).sendAfter("hello", DELAY), bound, "hello");
        assertArrivesAfterTheDelay(() -> new SimpleMessagePublisher(new RabbitTemplate(connectionFactory),
                new Queue(direct)).sendAfter("later", DELAY), direct, "later");
    }

    void assertArrivesAfterTheDelay(Runnable sending, String queue, String payload) {
        RabbitTemplate receiver = new RabbitTemplate(connectionFactory);
        long sent = System.nanoTime();
        sending.run();

        // receive without a timeout returns null at once on an empty queue, which shows the
        // message was not delivered immediately.
        assertThat(receiver.receive(queue)).isNull();
        assertThat(receiver.receiveAndConvert(queue, 5000)).isEqualTo(payload);
        // The payload was then awaited for up to 5 seconds, and the total time since sending must
        // be at least the delay.
        assertThat(Duration.ofNanos(System.nanoTime() - sent)).isGreaterThanOrEqualTo(DELAY);
    }

}
