/*
 * Reads router fields from the raw Ziti event JSON that a message carries. Event type and
 * timestamp are required and go through a helper that throws IllegalStateException when a field is
 * missing or not a JSON string. Source id and router id are optional and yield null instead. The
 * timestamp is checked as text first and then parsed as an ISO-8601 instant. Implementers supply
 * only the message type; the JSON comes from the parent interface's getZitiEvent.
 */
package io.taltenor.messaging.ziti.router;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.ZitiEventMessage;

import jakarta.validation.constraints.NotNull;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Optional;

public interface ZitiRouterMessage extends ZitiEventMessage {

    @NotNull
    ZitiRouterMessageType getZitiRouterMessageType();

    /**
     * Overload taking the enum; it unwraps the compiled pointer and delegates to the pointer-based
     * lookup inherited from ZitiEventMessage.
     */
    default JsonNode getZitiEventProperty(ZitiRouterEventProperties messageProperty) {

        return getZitiEventProperty(messageProperty.getJsonPointer());
    }

    @JsonIgnore
    default @NotNull String getZitiEventType() {
        return getRequiredPropertyAsText(ZitiRouterEventProperties.EventType);
    }

    @JsonIgnore
    default @NotNull Instant getZitiTimestamp() {
        final ZitiRouterEventProperties property = ZitiRouterEventProperties.Timestamp;
        var rawTimestamp = getRequiredPropertyAsText(property);
        try {
            // Instant.parse accepts only instant text such as one ending in Z; a DateTimeException
            // is rethrown as IllegalStateException carrying the pointer and the raw text.
            return Instant.parse(rawTimestamp);
        } catch (DateTimeException e) {
            throw new IllegalStateException("Invalid Ziti Router message. The %s property value '%s' is not a valid ISO formatted time.".formatted(property.getJsonPointer(), rawTimestamp));
        }
    }
    @JsonIgnore
    default String getEventSrcId() {
        // Any node that is not a JSON string, whether absent, JSON null or a number, gives null
        // rather than an exception.
        return Optional.ofNullable(getZitiEventProperty(ZitiRouterEventProperties.EventSrcId.getJsonPointer()))
                .filter(JsonNode::isTextual)
                .map(JsonNode::textValue)
                .orElse(null);
    }

    @JsonIgnore
    default String getRouterId() {
        // Same lenient lookup as the source id: anything but a string node gives null.
        return Optional.ofNullable(getZitiEventProperty(ZitiRouterEventProperties.RouterId.getJsonPointer()))
                .filter(JsonNode::isTextual)
                .map(JsonNode::textValue)
                .orElse(null);
    }


    /**
     * Helper method to fetch a Ziti event property that must be present and be a JSON String type.
     *
     * @param property defining requirement of property presence and JSON String type.
     * @return the text value of the Ziti event property.
     * @throws IllegalStateException if the requirements are not satisfied.
     */
    private String getRequiredPropertyAsText(ZitiRouterEventProperties property) {

        // at() returns a MissingNode rather than null for an absent path, and JSON null arrives as
        // a NullNode that fails the string check below.
        var jsonNode = getZitiEvent().at(property.getJsonPointer());
        if (jsonNode == null || jsonNode.isMissingNode()) {
            throw new IllegalStateException("Invalid Ziti Router Message. ZitiEvent JSON is missing required property: %s".formatted(property));
        }

        if (!jsonNode.isTextual()) {
            throw new IllegalStateException("Invalid Ziti Router Message. Expected JSON String value type at Ziti message's '%s' JSON property, but found value of type: %s".formatted(property, jsonNode.getNodeType()));
        }

        return jsonNode.asText();
    }


}
