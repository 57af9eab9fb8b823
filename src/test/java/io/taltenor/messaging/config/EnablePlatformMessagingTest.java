/*
 * Checks against a live broker that enabling platform messaging declares the private topic
 * exchange and the private dead-letter exchange. The test deletes both, has the admin redeclare
 * what the context defines, then looks each one up passively.
 */
package io.taltenor.messaging.config;

import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME;
import static io.taltenor.messaging.config.EnterpriseTopology.PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME;
import static org.assertj.core.api.Assertions.assertThatCode;

import io.taltenor.messaging.TestHost;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = TestHost.class)
class EnablePlatformMessagingTest {

    @Autowired
    RabbitAdmin rabbitAdmin;

    @Autowired
    RabbitTemplate rabbitTemplate;

    @Test
    void declaresThePlatformExchangesOnTheBroker() {
        // what an earlier run left must not count: drop them, and let Boot's RabbitAdmin declare them as on connect
        rabbitAdmin.deleteExchange(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME);
        rabbitAdmin.deleteExchange(PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME);
        // initialize() declares every exchange, queue and binding the context defines. So the two
        // exchanges come back only if the platform configuration defines them.
        rabbitAdmin.initialize();

        // A passive declare fails with a channel error when the exchange is absent, so no
        // exception means both exist; the callback returns the second result only because execute
        // needs a value.
        assertThatCode(() -> rabbitTemplate.execute(channel -> {
            channel.exchangeDeclarePassive(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME);
            return channel.exchangeDeclarePassive(PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME);
        })).doesNotThrowAnyException();
    }

}
