/*
 * Read-side contract of a published resource change: message and correlation ids, tracing and
 * identity data, the resource's domain, type and path, and JSON snapshots from before and after.
 * Two default methods derive extra views from those getters.
 */
package io.taltenor.messaging.resource.change;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface ResourceChangeMessage {
    enum ChangeType {
        CREATED, UPDATED, DELETED
    }

    @NotNull
    UUID getId();

    @NotNull
    ChangeType getChangeType();

    UUID getCorrelationId();

    String getTraceId();

    String getSpanId();

    UUID getInitiatingIdentityId();

    @NotNull
    String getResourceDomain();

    @NotNull
    String getResourceType();

    @NotNull
    String getResourcePath();

    @NotNull
    UUID getResourceId();

    @NotNull
    default LinkedHashMap<String, UUID> getResourcePathElements() {
        Pattern pattern = Pattern.compile("([^:,]+):([a-f0-9]{8}(-[a-f0-9]{4}){4}[a-f0-9]{8})", Pattern.CASE_INSENSITIVE);
        LinkedHashMap<String, UUID> results = new LinkedHashMap<>();
        Matcher matcher = pattern.matcher(getResourcePath());
        while (matcher.find()) {
            results.put(matcher.group(1), UUID.fromString(matcher.group(2)));
        }
        return results;
    }

    JsonNode getFromVersion();

    JsonNode getToVersion();

    /**
     * Both a missing snapshot and an absent pointer target count as MissingNode. A property absent
     * on both sides is therefore unchanged, and one present on only one side is changed.
     */
    default boolean isPropertyChanged(JsonPointer propertyPointer) {
        return !(getFromVersion() == null ? MissingNode.getInstance() : getFromVersion().at(propertyPointer))
                .equals(getToVersion() == null ? MissingNode.getInstance() : getToVersion().at(propertyPointer));
    }

    @NotNull
    Instant getOccuredAt();
}
