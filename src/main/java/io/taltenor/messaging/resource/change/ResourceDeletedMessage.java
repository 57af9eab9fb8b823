/*
 * Immutable resource-deletion event, built like the creation event: Lombok @Value yields final
 * fields with getters, and Jackson binds JSON through the twelve names in @ConstructorProperties.
 * Here the prior state fromVersion is required and toVersion is optional. Only changeType is
 * fixed, to DELETED.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.databind.JsonNode;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.NonNull;
import lombok.Value;

@Value
public class ResourceDeletedMessage implements ResourceChangeMessage {
    @NonNull
    UUID id;
    /**
     * Final with an initialiser, so it is left out of the constructor and cannot vary between
     * instances.
     */
    ChangeType changeType = ChangeType.DELETED;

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
    /**
     * Required so the event carries the resource state as it was before deletion.
     */
    @NonNull
    JsonNode fromVersion;
    /**
     * Not checked for null, unlike fromVersion.
     */
    JsonNode toVersion;

    @NonNull
    Instant occuredAt;

    @ConstructorProperties({"id", "correlationId", "traceId", "spanId", "initiatingIdentityId", "resourceDomain", "resourceType", "resourcePath", "resourceId", "fromVersion", "toVersion", "occuredAt"})
    public ResourceDeletedMessage(@NonNull UUID id, UUID correlationId, String traceId, String spanId, UUID initiatingIdentityId, @NonNull String resourceDomain, @NonNull String resourceType, @NonNull String resourcePath, @NonNull UUID resourceId, @NonNull JsonNode fromVersion, JsonNode toVersion, @NonNull Instant occuredAt) {
        this.id = id;
        this.correlationId = correlationId;
        this.traceId = traceId;
        this.spanId = spanId;
        this.initiatingIdentityId = initiatingIdentityId;
        this.resourceDomain = resourceDomain;
        this.resourceType = resourceType;
        this.resourcePath = resourcePath;
        this.resourceId = resourceId;
        this.fromVersion = fromVersion;
        this.toVersion = toVersion;
        this.occuredAt = occuredAt;
    }
}
