/*
 * Publishes resource creations, updates and deletions to RabbitMQ. Each callback first assembles a
 * message from several parts: a fresh id, the correlation id from tracing baggage, the current
 * trace and span ids, the initiating identity, the domain, type, path and id resolved from the
 * first resource, and JSON trees of the versions. Any failure during assembly is logged and
 * rethrown as IllegalStateException before anything is sent. Then send derives the routing key and
 * publishes, turning broker failures into a separate IllegalStateException.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.common.util.StringUtils;
import io.micrometer.tracing.Span;
import io.micrometer.tracing.TraceContext;
import io.micrometer.tracing.Tracer;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.retry.support.RetryTemplate;

@Slf4j
public class ResourceChangeMessageService implements ResourceChangePublisher {
    private final Tracer tracer;
    private final Supplier<UUID> initiatingIdentityIdSupplier;
    private final AuthMetaResolver authMetaResolver;
    private final ResourceIdResolver resourceIdResolver;
    private final RabbitTemplate template;
    private final ObjectMapper mapper;

    public ResourceChangeMessageService(RabbitTemplate rabbitTemplate, ObjectMapper mapper, Tracer tracer,
                                        @Qualifier("initiatingIdentityIdSupplier") Supplier<UUID> initiatingIdentityIdSupplier,
                                        AuthMetaResolver authMetaResolver, ResourceIdResolver resourceIdResolver) {
        this.template = rabbitTemplate;
        this.mapper = mapper;
        this.tracer = tracer;
        this.initiatingIdentityIdSupplier = initiatingIdentityIdSupplier;
        this.authMetaResolver = authMetaResolver;
        this.resourceIdResolver = resourceIdResolver;
        // These calls change the injected template itself, so every other user of that
        // RabbitTemplate bean also gets transacted channels and the default retry policy. Failed
        // sends are retried before send sees the error.
        this.template.setChannelTransacted(true);
        this.template.setRetryTemplate(RetryTemplate.defaultInstance());
    }

    @Override
    public <R> void created(@NotNull R createdResource) {
        // Without an active span, both the trace id and the span id stay null.
        Optional<TraceContext> traceContext = Optional.ofNullable(tracer.currentSpan()).map(Span::context);
        ResourceChangeMessage message;
        // Every step that can fail while resolving metadata or serializing sits inside this try,
        // so send is reached only with a complete message.
        try {
            message = new ResourceCreatedMessage(
                    UUID.randomUUID(),
                    getCorrelationId(),
                    traceContext.map(TraceContext::traceId).orElse(null),
                    traceContext.map(TraceContext::spanId).orElse(null),
                    initiatingIdentityIdSupplier.get(),
                    authMetaResolver.getResourceDomain(createdResource),
                    authMetaResolver.getResourceType(createdResource),
                    authMetaResolver.getResourcePath(createdResource),
                    resourceIdResolver.apply(createdResource),
                    mapper.valueToTree(createdResource),
                    Instant.now()
            );
        } catch (Exception e) {
            // Logs and then rethrows, so the caller sees the failure and the log keeps the
            // resource that caused it.
            log.warn("Failed to create a ResourceCreatedMessage for the provided resource.  Message publishing not attempted.  Throwing ISE.\n" +
                    "Provided resource: {}", createdResource, e);
            throw new IllegalStateException("Could not create a ResourceCreatedMessage.", e);
        }

        // Publishing sits outside the try, so a broker failure surfaces with its own message
        // rather than as an assembly failure.
        send(message);
    }

    @Override
    public <R> void updated(@NotNull R fromVersion, @NotNull R toVersion) {
        Optional<TraceContext> traceContext = Optional.ofNullable(tracer.currentSpan()).map(Span::context);

        ResourceChangeMessage message;
        try {
            // Domain, type, path and id come from fromVersion only. toVersion contributes just its
            // JSON tree.
            message = new ResourceUpdatedMessage(
                    UUID.randomUUID(),
                    getCorrelationId(),
                    traceContext.map(TraceContext::traceId).orElse(null),
                    traceContext.map(TraceContext::spanId).orElse(null),
                    initiatingIdentityIdSupplier.get(),
                    authMetaResolver.getResourceDomain(fromVersion),
                    authMetaResolver.getResourceType(fromVersion),
                    authMetaResolver.getResourcePath(fromVersion),
                    resourceIdResolver.apply(fromVersion),
                    mapper.valueToTree(fromVersion),
                    mapper.valueToTree(toVersion),
                    Instant.now()
            );
        } catch (Exception e) {
            log.warn("Failed to create a ResourceUpdatedMessage for the provided resources.  Message publishing not attempted.  Throwing ISE.\n" +
                    "from version: {}\n" +
                    "to version: {}", fromVersion, toVersion, e);
            throw new IllegalStateException("Could not create a ResourceUpdatedMessage.", e);
        }

        send(message);
    }

    @Override
    public <R> void deleted(@NotNull R fromVersion) {
        // Delegates with a null toVersion, so the message carries no after-snapshot.
        deleted(fromVersion, null);
    }

    @Override
    public <R> void deleted(@NotNull R fromVersion, R toVersion) {
        Optional<TraceContext> traceContext = Optional.ofNullable(tracer.currentSpan()).map(Span::context);
        ResourceChangeMessage message;
        try {
            // Only fromVersion is required. A null toVersion is stored as a null snapshot and is
            // never passed to the mapper.
            message = new ResourceDeletedMessage(
                    UUID.randomUUID(),
                    getCorrelationId(),
                    traceContext.map(TraceContext::traceId).orElse(null),
                    traceContext.map(TraceContext::spanId).orElse(null),
                    initiatingIdentityIdSupplier.get(),
                    authMetaResolver.getResourceDomain(fromVersion),
                    authMetaResolver.getResourceType(fromVersion),
                    authMetaResolver.getResourcePath(fromVersion),
                    resourceIdResolver.apply(fromVersion),
                    mapper.valueToTree(fromVersion),
                    toVersion != null ? mapper.valueToTree(toVersion) : null,
                    Instant.now()
            );
        } catch (Exception e) {
            log.warn("Failed to create a ResourceDeletedMessage for the provided resource.  Message publishing not attempted.  Throwing ISE.\n" +
                    "from version: {}\n" +
                    "to version: {}", fromVersion, toVersion, e);
            throw new IllegalStateException("Could not create a ResourceDeletedMessage.", e);
        }
        send(message);
    }

    private void send(ResourceChangeMessage message) {
        // The key has the form ResourceChange.v1.<change type>.<resource type>. convertAndSend
        // then uses the template's default exchange and message converter.
        String routingKey = ResourceChangeMessageKey.routingKey(message);
        try {
            this.template.convertAndSend(routingKey, message);
        } catch (Exception e) {
            log.warn("Attempted but failed to publish ResourceChangeMessage!  Throwing ISE.\n" +
                    "message: {}", message, e);
            throw new IllegalStateException("Failed to publish a ResourceChangeMessage to the broker.", e);
        }
        // Reached only after convertAndSend returns without throwing.
        log.trace("Published event with routing key={}: {}", routingKey, message);
    }

    private UUID getCorrelationId() {
        // Reads the Correlation-id baggage entry from the tracer. A missing entry, a null or blank
        // value, or a value that UUID.fromString rejects all yield null, the last with a warning,
        // so a malformed value never stops publishing.
        return Optional.ofNullable(tracer.getBaggage("Correlation-id")).map(baggage -> {
            String correlationId = baggage.get();
            if (StringUtils.isBlank(correlationId)) {
                return null;
            }
            try {
                return UUID.fromString(correlationId);
            } catch (IllegalArgumentException e) {
                log.warn("The trace context contains a 'Correlation-id' baggage property whose value is not a UUID as expected.  Ignoring the value and proceeding as if there were no correlation id present.  This will not impact the API client.");
                return null;
            }
        }).orElse(null);
    }
}
