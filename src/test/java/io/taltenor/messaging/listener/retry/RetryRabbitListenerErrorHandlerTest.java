/*
 * Drives RetryRabbitListenerErrorHandler end to end through two listener queues. One listener
 * fails until its message carries a retry count of 2, and the other always fails. The handler
 * republishes each failed message through delay queues named from the listener queue and the wait,
 * and the test deletes those afterwards. It then checks the elapsed time, the counts each attempt
 * saw, and the dead letter that FAILS routes to DEAD_LETTERS once retries run out.
 */
package io.taltenor.messaging.listener.retry;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.messaging.TestHost;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@SpringBootTest(classes = {TestHost.class, RetryRabbitListenerErrorHandlerTest.Listeners.class})
class RetryRabbitListenerErrorHandlerTest {

    static final String RECOVERS = "platform-messaging-test.retry.recovers";
    static final String FAILS = "platform-messaging-test.retry.fails";
    static final String DEAD_LETTERS = "platform-messaging-test.retry.dead-letters";

    @Configuration
    static class Listeners {

        final List<Object> recoversRetries = new CopyOnWriteArrayList<>();
        final CountDownLatch recovered = new CountDownLatch(1);

        @Bean
        static RetryRabbitListenerErrorHandler retryHandler(ConnectionFactory connectionFactory) {
            // The handler gets its own template on the shared connection factory. With these
            // settings the test expects two retries, waited out in the 1000 ms and 2000 ms delay
            // queues that deleteQueues removes, so recovery comes no sooner than 3 seconds after
            // sending.
            return new RetryRabbitListenerErrorHandler(new RabbitTemplate(connectionFactory), 2,
                    Duration.ofSeconds(1), Duration.ofSeconds(10), 2);
        }

        @Bean
        Queue recovers() {
            return QueueBuilder.nonDurable(RECOVERS).autoDelete().build();
        }

        @Bean
        Queue fails() {
            // Dead-lettering goes to the default exchange "" with DEAD_LETTERS as the routing key,
            // so a rejected message lands in the queue of that name.
            return QueueBuilder.nonDurable(FAILS).autoDelete().deadLetterExchange("").deadLetterRoutingKey(DEAD_LETTERS).build();
        }

        @Bean
        Queue deadLetters() {
            // Not auto-delete, so the dead letter waits there for the polling receive;
            // deleteQueues removes it.
            return QueueBuilder.nonDurable(DEAD_LETTERS).build();
        }

        @RabbitListener(queues = RECOVERS, errorHandler = "retryHandler")
        void failTwiceThenSucceed(Message message) {
            // The header is absent on the first delivery, so String.valueOf records "null". The
            // later deliveries record "1" and "2".
            Object retries = message.getMessageProperties().getHeader("x-retries-count");
            recoversRetries.add(String.valueOf(retries));
            // The attempts with counts null and 1 throw and go back through the handler. The
            // third, with count 2, succeeds and releases the latch.
            if (retries == null || (Integer) retries < 2) {
                throw new IllegalStateException("failing attempt " + recoversRetries.size());
            }
            recovered.countDown();
        }

        @RabbitListener(queues = FAILS, errorHandler = "retryHandler")
        void alwaysFail(Message message) {
            throw new IllegalStateException("always failing");
        }
    }

    @Autowired
    Listeners listeners;

    @Autowired
    RabbitAdmin rabbitAdmin;

    @Autowired
    ConnectionFactory connectionFactory;

    @AfterEach
    void deleteQueues() {
        // The delay queues the handler declared for each listener queue, one per wait, are removed
        // so each run starts without leftovers.
        for (String queue : List.of(RECOVERS, FAILS)) {
            rabbitAdmin.deleteQueue(queue + ".delay.1000ms");
            rabbitAdmin.deleteQueue(queue + ".delay.2000ms");
        }
        rabbitAdmin.deleteQueue(DEAD_LETTERS);
    }

    @Test
    void retriesAfterAGrowingDelayThenDeadLettersPastMaxRetries() throws InterruptedException {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        // nanoTime is monotonic, so the elapsed-time check cannot be thrown off by wall-clock
        // changes.
        long sent = System.nanoTime();

        // convertAndSend with only a routing key publishes to the default exchange, which routes
        // by queue name.
        rabbitTemplate.convertAndSend(RECOVERS, "recovers");
        rabbitTemplate.convertAndSend(FAILS, "fails");

        assertThat(listeners.recovered.await(10, TimeUnit.SECONDS)).isTrue();
        // 1000 ms plus 2000 ms of delay give the 3-second floor.
        assertThat(Duration.ofNanos(System.nanoTime() - sent)).isGreaterThanOrEqualTo(Duration.ofSeconds(3));
        assertThat(listeners.recoversRetries).containsExactly("null", "1", "2");
        // FAILS goes through the same two delays before it is dead-lettered, so its dead letter
        // can still be in flight; 5 seconds are allowed for it.
        Message deadLetter = rabbitTemplate.receive(DEAD_LETTERS, 5000);
        assertThat(deadLetter).isNotNull();
        assertThat(deadLetter.getBody()).asString().isEqualTo("fails");
        // A count of 2 on the dead letter shows that it went through both retries before the
        // handler gave it up.
        assertThat(deadLetter.getMessageProperties().<Integer>getHeader("x-retries-count")).isEqualTo(2);
        // a persistent message stays persistent through its retries, so a broker restart in a delay can't lose it
        assertThat(deadLetter.getMessageProperties().getReceivedDeliveryMode()).isEqualTo(MessageDeliveryMode.PERSISTENT);
    }

}
