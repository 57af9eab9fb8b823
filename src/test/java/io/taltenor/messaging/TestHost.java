package io.taltenor.messaging;

import io.micrometer.tracing.test.simple.SimpleTracer;
import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;
import io.taltenor.messaging.config.EnablePlatformMessaging;

import java.util.UUID;

import lombok.Value;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;

/**
 * The host service's part, as the tests play it: auto-configuration (RabbitMQ, ObjectMapper), a Tracer and a
 * ResourceResolver that knows {@link Widget}.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnablePlatformMessaging
public class TestHost {

    /**
     * Lombok makes the fields final and adds getters, equals, hashCode and toString; the logging
     * test matches that toString.
     */
    @Value
    public static class Widget {
        UUID id;
        String name;
    }

    @Bean
    public SimpleTracer tracer() {
        return new SimpleTracer();
    }

    @Bean
    public ResourceResolver resourceResolver() {
        // Messages about a Widget are expected to carry domain "inventory" and type "widget", and
        // "widget" ends their routing keys.
        return new ResourceResolver().register(Widget.class, new Domain("inventory"), new ResourceType("widget"));
    }

}
