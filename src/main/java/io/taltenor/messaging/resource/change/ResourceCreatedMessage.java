/*
 * Immutable resource-creation event built by Lombok @Value, which makes every field private and
 * final and adds getters, equals, hashCode and toString. Jackson can build it from JSON because
 * @ConstructorProperties maps property names to the eleven constructor parameters, in order.
 * changeType and fromVersion are not among them, so they always stay CREATED and null.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.databind.JsonNode;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.NonNull;
import lombok.Value;

@Value
public class ResourceCreatedMessage implements ResourceChangeMessage {
    @NonNull
    UUID id;
    /**
     * Initialised here and final, so neither the constructor nor JSON input can set it.
     */
    ChangeType changeType = ChangeType.CREATED;

    UUID correlationId;
    String traceId;
    String spanId;

    UUID initiatingIdentityId;

    @NonNull
    String resourceDomain;
    @NonNull
    String resourceType;
    @NonNull
    String resourcePath;
    @NonNull
    UUID resourceId;
    JsonNode fromVersion = null;
    @NonNull
    JsonNode toVersion;

    @NonNull
    Instant occuredAt;

    @ConstructorProperties({"id", "correlationId", "traceId", "spanId", "initiatingIdentityId", "resourceDomain", "resourceType", "resourcePath", "resourceId", "toVersion", "occuredAt"})
    public ResourceCreatedMessage(@NonNull UUID id, UUID correlationId, String traceId, String spanId, UUID initiatingIdentityId, @NonNull String resourceDomain, @NonNull String resourceType, @NonNull String resourcePath, @NonNull UUID resourceId, @NonNull JsonNode toVersion, @NonNull Instant occuredAt) {
        this.id = id;
        this.correlationId = correlationId;
        this.traceId = traceId;
        this.spanId = spanId;
        this.initiatingIdentityId = initiatingIdentityId;
        this.resourceDomain = resourceDomain;
        this.resourceType = resourceType;
        this.resourcePath = resourcePath;
        this.resourceId = resourceId;
        this.toVersion = toVersion;
        this.occuredAt = occuredAt;
    }
}
