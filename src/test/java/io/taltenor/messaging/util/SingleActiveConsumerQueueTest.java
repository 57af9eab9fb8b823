/*
 * Declares a SingleActiveConsumerQueue with an extra x-max-length argument, attaches two listener
 * containers to it, and sends eight messages. It checks that a single consumer took every one of
 * them. It then redeclares the queue as durable, non-exclusive and not auto-delete, with both
 * x-single-active-consumer true and x-max-length 100. The broker accepts that only if the existing
 * queue has exactly those properties.
 */
package io.taltenor.messaging.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

import io.taltenor.messaging.TestHost;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageListener;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestHost.class)
class SingleActiveConsumerQueueTest {

    @Autowired
    ConnectionFactory connectionFactory;

    @Autowired
    RabbitAdmin rabbitAdmin;

    final SingleActiveConsumerQueue queue = new SingleActiveConsumerQueue(
            "platform-messaging-test.single-active." + UUID.randomUUID(), Map.of("x-max-length", 100));

    @AfterEach
    void deleteQueue() {
        rabbitAdmin.deleteQueue(queue.getName());
    }

    @Test
    void deliversEveryMessageToOneConsumerAndKeepsTheFurtherArguments() throws InterruptedException {
        rabbitAdmin.declareQueue(queue);
        List<String> consumers = new CopyOnWriteArrayList<>();
        CountDownLatch received = new CountDownLatch(8);
        // Each container records its own name for every message it receives.
        List<SimpleMessageListenerContainer> containers = List.of("first", "second").stream().map(consumer -> {
            SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
            container.setQueueNames(queue.getName());
            container.setMessageListener((MessageListener) message -> {
                consumers.add(consumer);
                received.countDown();
            });
            container.start();
            return container;
        }).toList();
        try {
            // Both consumers must be registered before sending; otherwise one consumer getting
            // everything would prove nothing.
            Awaitility.await().until(() -> rabbitAdmin.getQueueInfo(queue.getName()).getConsumerCount() == 2);
            RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
            IntStream.range(0, 8).forEach(i -> rabbitTemplate.convertAndSend(queue.getName(), "message " + i));
            assertThat(received.await(10, TimeUnit.SECONDS)).isTrue();
        } finally {
            // Stopped in finally so the containers do not keep consuming when an assertion fails.
            containers.forEach(SimpleMessageListenerContainer::stop);
        }

        // Whichever consumer the broker made active, all eight entries must equal the first one.
        assertThat(consumers).hasSize(8).containsOnly(consumers.get(0));
        // the broker refuses a redeclaration whose arguments differ from those the queue has
        assertThatCode(() -> rabbitAdmin.declareQueue(new Queue(queue.getName(), true, false, false,
                Map.of("x-single-active-consumer", true, "x-max-length", 100)))).doesNotThrowAnyException();
    }

}
