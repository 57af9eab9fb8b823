/*
 * Spring configuration that wires the broker-backed ResourceChangePublisher to its defaults: a
 * supplier of the acting identity's id, an id resolver and, through the imported auth
 * configuration, an AuthMetaResolver. Each default backs off when the application already has a
 * bean of that name or type, so any piece can be replaced.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.tracing.Tracer;
import io.taltenor.auth.clientv2.AuthorizationContext;
import io.taltenor.common.util.entity.EntityUtil;

import java.util.UUID;
import java.util.function.Supplier;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Lazy;

@Import(AuthConditionalConfiguration.class)
public class ResourceChangeConfiguration {

    @Bean(name = "initiatingIdentityIdSupplier")
    @ConditionalOnMissingBean(name = "initiatingIdentityIdSupplier")
    public Supplier<UUID> initiatingIdentityIdSupplier() {
        // The lambda runs on every get, so the identity comes from the authorization context
        // current at publish time. With no usable context, the lookup throws NullPointerException
        // or IllegalStateException and the message carries a null initiating identity.
        return () -> {
            try {
                return AuthorizationContext.getContext().getIdentityId();
            } catch (NullPointerException | IllegalStateException ise) {
                return null;
            }
        };
    }

    @Bean("resourceIdResolver")
    @ConditionalOnMissingBean(name = "resourceIdResolver")
    public ResourceIdResolver resourceIdResolver() {
        return EntityUtil::getId;
    }

    /**
     * Lazy, so the RabbitTemplate and the other collaborators are not requested until the
     * publisher is first used. The condition checks the name this method registers under, which by
     * default is the method name.
     */
    @Lazy
    @Bean
    @ConditionalOnMissingBean(name = "resourceChangePublisher")
    @Qualifier("Platform-Messaging")
    public ResourceChangePublisher resourceChangePublisher(@Qualifier("Platform-Messaging") RabbitTemplate rabbitTemplate,
                                                           ObjectMapper mapper, Tracer tracer,
                                                           @Qualifier("initiatingIdentityIdSupplier") Supplier<UUID> initiatingIdentityIdSupplier,
                                                           AuthMetaResolver authMetaResolver, ResourceIdResolver resourceIdResolver) {
        return new ResourceChangeMessageService(rabbitTemplate, mapper, tracer, initiatingIdentityIdSupplier, authMetaResolver, resourceIdResolver);
    }
}
