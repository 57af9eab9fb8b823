/*
 * Declares Spring beans for two topic exchanges, a JSON message converter and a prototype-scoped
 * RabbitTemplate, all tagged with the Platform-Messaging qualifier. The template takes the
 * converter bean selected by that qualifier and publishes to the private topic exchange by
 * default. The converter is lazy and is only created when no bean named platformMessageConverter
 * exists, so an application can supply its own.
 */
package io.taltenor.messaging.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vdurmont.semver4j.Semver;

import io.taltenor.common.util.jackson.SemverDeserializer;
import io.taltenor.common.util.jackson.SemverSerializer;
import io.taltenor.common.util.jackson.SupplierDeserializer;

import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

public class EnterpriseTopology {

    /**
     * Qualifier value put on every bean here; the template's converter parameter uses it to pick
     * the matching converter among other converters.
     */
    public static final String PLATFORM_MESSAGING = "Platform-Messaging";

    public static final String PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME = "Platform-Private";

    public static final String PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME = "Platform-Private-DeadLetter";

    /**
     * ExchangeBuilder defaults apply: the exchange is durable and not auto-deleted.
     */
    @Bean(name = PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME)
    @Qualifier(PLATFORM_MESSAGING)
    public TopicExchange platformPrivateTopicExchange() {
        return ExchangeBuilder
                .topicExchange(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME)
                .build();
    }

    /**
     * A topic exchange, so dead-lettered messages can be bound and routed by routing-key pattern
     * like regular traffic.
     */
    @Bean(name = PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME)
    @Qualifier(PLATFORM_MESSAGING)
    public TopicExchange platformPrivateDeadLetterExchange() {
        return ExchangeBuilder
                .topicExchange(PLATFORM_PRIVATE_DEAD_LETTER_EXCHANGE_NAME)
                .build();
    }

    @Lazy
    @Bean
    @ConditionalOnMissingBean(name = "platformMessageConverter")
    @Qualifier(PLATFORM_MESSAGING)
    public Jackson2JsonMessageConverter platformMessageConverter() {
        // Dates are written as ISO-8601 text rather than numeric timestamps, and unknown JSON
        // properties are ignored instead of failing. With DEFAULT_VIEW_INCLUSION disabled,
        // properties lacking @JsonView are left out when a view is active. Semver and Supplier
        // values go through the custom serializer and deserializers.
        ObjectMapper objectMapper = JsonMapper.builder()
                .addModule(new JavaTimeModule())
                .addModule(new SimpleModule()
                        .addDeserializer(Semver.class, new SemverDeserializer())
                        .addSerializer(Semver.class, new SemverSerializer()))
                .addModule(new SimpleModule()
                        .addDeserializer(Supplier.class, new SupplierDeserializer()))
                .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .disable(MapperFeature.DEFAULT_VIEW_INCLUSION)
                .build();
        // Type ids taken from incoming message headers are only resolved to classes under these
        // listed packages; payload types elsewhere will not be converted back.
        Jackson2JsonMessageConverter messageConverter = new Jackson2JsonMessageConverter(objectMapper,
                "io.taltenor.messaging.resource.change", "io.taltenor.messaging.ziti.change",
                "io.taltenor.messaging.ziti.cluster", "io.taltenor.messaging.ziti.router",
                "io.taltenor.messaging.ziti.sdk");
        // Charset used for message bodies that do not declare their own encoding.
        messageConverter.setDefaultCharset("UTF-8");
        return messageConverter;
    }

    /**
     * Prototype scope gives each injection point a new template, so callers that reconfigure it,
     * as SimpleMessagePublisher's constructor does, do not change each other's exchange or
     * transaction settings.
     */
    @Bean
    @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
    @Qualifier(PLATFORM_MESSAGING)
    public RabbitTemplate platformMessagingTemplate(CachingConnectionFactory connectionFactory,
                                                    @Qualifier(PLATFORM_MESSAGING)
                                                    Jackson2JsonMessageConverter messageConverter) {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        rabbitTemplate.setMessageConverter(messageConverter);
        rabbitTemplate.setEncoding(StandardCharsets.UTF_8.toString());
        rabbitTemplate.setExchange(PLATFORM_PRIVATE_TOPIC_EXCHANGE_NAME);
        // Emits Micrometer observations for each send, which carry tracing context.
        rabbitTemplate.setObservationEnabled(true);
        // Publishes over a connection separate from the consumers' connection, so broker flow
        // control on publishing does not block consumers.
        rabbitTemplate.setUsePublisherConnection(true);
        return rabbitTemplate;
    }

}
