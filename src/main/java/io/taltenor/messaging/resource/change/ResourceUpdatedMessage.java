/*
 * Immutable event for one resource changing from one JSON state to another, carrying correlation
 * and tracing ids. Lombok generates getters, equality and a constructor over every field without
 * an initializer; the @ConstructorProperties names let a JSON mapper bind that constructor by
 * property name.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.databind.JsonNode;

import java.beans.ConstructorProperties;
import java.time.Instant;
import java.util.UUID;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

@Value
@RequiredArgsConstructor(onConstructor_ = @ConstructorProperties({"id", "correlationId", "traceId", "spanId", "initiatingIdentityId", "resourceDomain", "resourceType", "resourcePath", "resourceId", "fromVersion", "toVersion", "occuredAt"}))
public class ResourceUpdatedMessage implements ResourceChangeMessage {

    @NonNull
    UUID id;
    // Because it is initialized, this field is left out of the constructor and is always UPDATED.
    ChangeType changeType = ChangeType.UPDATED;
    UUID correlationId;
    String traceId;
    String spanId;
    UUID initiatingIdentityId;

    @NonNull
    String resourceDomain, resourceType, resourcePath;
    @NonNull
    UUID resourceId;
    @NonNull
    JsonNode fromVersion;
    @NonNull
    JsonNode toVersion;

    @NonNull
    Instant occuredAt;
}
