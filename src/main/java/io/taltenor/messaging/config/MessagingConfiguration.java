/*
 * Turns on @RabbitListener processing and imports the enterprise topology beans and the
 * resource-change configuration.
 */
package io.taltenor.messaging.config;

import io.taltenor.messaging.resource.change.ResourceChangeConfiguration;

import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.context.annotation.Import;

@EnableRabbit
@Import({
        EnterpriseTopology.class,
        ResourceChangeConfiguration.class
})
public class MessagingConfiguration {
}
