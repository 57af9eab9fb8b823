package io.taltenor.messaging.ziti.change;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import io.taltenor.messaging.ziti.ZitiEventMessage;

import jakarta.validation.constraints.NotNull;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Optional;

import org.springframework.lang.Nullable;

/**
 * Default accessors over getZitiEvent(). Required values throw IllegalStateException instead of
 * returning null; optional ones return Optional.
 */
public interface ZitiEntityChangeMessage extends ZitiEventMessage {

    /**
     * This mapper is used only to parse entity states that arrive as JSON text.
     */
    ObjectMapper JSON_MAPPER = new ObjectMapper();

    @NotNull
    ZitiEntityChangeMessageType getChangeType();

    @JsonIgnore
    @NotNull
    default Semver getZitiVersion() {
        final ZitiEntityChangeEventProperties property = ZitiEntityChangeEventProperties.Version;
        final String rawSemver = getRequiredPropertyAsText(property);

        try {
            // Parsed with NPM rules; a SemverException is rethrown as IllegalStateException naming
            // the pointer and the raw value.
            return new Semver(rawSemver, Semver.SemverType.NPM);
        } catch (SemverException se) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message event.  The %s property value '%s' is not a valid Semantic Version.".formatted(property.getJsonPointer(), rawSemver));
        }
    }

    @JsonIgnore
    @NotNull
    default String getZitiEventId() {
        return getRequiredPropertyAsText(ZitiEntityChangeEventProperties.EventId);
    }

    @JsonIgnore
    @NotNull
    default String getZitiEventType() {
        return getRequiredPropertyAsText(ZitiEntityChangeEventProperties.EventType);
    }

    @JsonIgnore
    @NotNull
    default String getZitiEntityType() {
        return getRequiredPropertyAsText(ZitiEntityChangeEventProperties.EntityType);
    }

    @JsonIgnore
    @NotNull
    default Instant getZitiTimestamp() {
        final ZitiEntityChangeEventProperties property = ZitiEntityChangeEventProperties.Timestamp;
        final String rawTimestamp = getRequiredPropertyAsText(property);

        try {
            // Needs an ISO-8601 instant that carries a zone offset; a local date-time without one
            // raises DateTimeException.
            return Instant.parse(rawTimestamp);
        } catch (DateTimeException e) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message event.  The %s property value '%s' is not a valid ISO formatted time.".formatted(property.getJsonPointer(), rawTimestamp));
        }
    }

    @JsonIgnore
    @NotNull
    default Optional<String> getZitiAuthorId() {
        // Author fields are optional: an absent or non-text value gives empty instead of throwing.
        return getOptionalPropertyAsText(ZitiEntityChangeEventProperties.AuthorId);
    }

    @JsonIgnore
    @NotNull
    default Optional<String> getZitiAuthorName() {
        return getOptionalPropertyAsText(ZitiEntityChangeEventProperties.AuthorName);
    }

    @JsonIgnore
    @NotNull
    default String getZitiEntityId() {
        // null selects the latest state (final if present, else initial). This throws if neither
        // state is present or a present state is corrupt.
        JsonNode jsonNode = getZitiEntityProperty(ZitiEntityChangeEntityProperties.Id.getJsonPointer(), null);

        if ( jsonNode.isMissingNode() ) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message.  Missing required property: " + ZitiEntityChangeEntityProperties.Id);
        }

        // Unlike the event properties, the id has no type check: a numeric id 42 returns "42", and
        // JSON null returns "null".
        return jsonNode.asText();
    }

    /**
     * Provides the 'initial' entity value present in a Ziti change event.
     *
     * @return Optional.EMPTY or the initial State/document value.
     *
     * @throws IllegalStateException When both entity states are missing, or a present state is invalid or can
     *         not be deserialized as an object.
     */
    @NotNull @JsonIgnore
    default Optional<JsonNode> getInitialEntityJson() {
        return  getEntityJson(true);
    }

    /**
     * Provides the 'final' entity value present in a Ziti change event.
     *
     * @return Optional.EMPTY or the 'final' State/document value.
     *
     * @throws IllegalStateException When both entity states are missing, or a present state is invalid or can
     *         not be deserialized as an object.
     */
    @NotNull @JsonIgnore
    default Optional<JsonNode> getFinalEntityJson() {
        return getEntityJson(false);
    }

    /**
     * Provides the latest entity data in this Ziti Change Event. It expects one or both of the 'initialState' or
     * 'finalState' values to be present and valid.
     *
     * The state is pulled from this ordered definition:
     *  #1: `finalState`: The current or latest entity state
     *  #2: `initialState`: Used when `finalState` is not present.
     *
     * @return The entity state.  NOTE: This is the 'initialState' when the 'finalState' is not present.
     * @throws IllegalStateException When both entity states are missing, or a present state is invalid or can
     *         not be deserialized as an object.
     */
    @NotNull @JsonIgnore
    default Optional<JsonNode> getLatestEntityJson() {
        return getEntityJson(null);
    }


    @NotNull
    default Optional<JsonNode> getEntityJson(@Nullable Boolean fromInitialState) {
        final JsonNode eventJson = getZitiEvent();
        // Both states are coerced before either is chosen, so a corrupt finalState throws even
        // when only the initial state is requested.
        final Optional<JsonNode> initialStateJson = coerceToJsonObjectNode(eventJson.at(ZitiEntityChangeEventProperties.InitialState.getJsonPointer()));
        final Optional<JsonNode> finalStateJson = coerceToJsonObjectNode(eventJson.at(ZitiEntityChangeEventProperties.FinalState.getJsonPointer()));

        // At least one state must be usable; an event carrying neither is rejected for every
        // selector.
        if(initialStateJson.isEmpty() && finalStateJson.isEmpty()) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message event.  Both initial and final entity state appear to be missing or invalid.");
        }

        if (fromInitialState == null){
            // Latest wins: finalState when present, otherwise initialState.
            return finalStateJson.isPresent() ? finalStateJson : initialStateJson;
        }

        // An explicit choice may return empty when that one state is absent.
        return fromInitialState ? initialStateJson : finalStateJson;
    }

    default JsonNode getZitiEventProperty(ZitiEntityChangeEventProperties eventProperty) {
        return getZitiEventProperty(eventProperty.getJsonPointer());
    }


    /**
     * Retrieve a Ziti entity property using its {@link ZitiEntityChangeEntityProperties} type to provide the
     * {@link JsonPointer} location.
     *
     * The entity properties may be available in either the 'initial' or 'final' state. When it is required to compare
     * changes, this method can be called twice to retrieve values from each of the 'initial' and 'final' states.
     *
     * @param entityProperty The Ziti entity property enum value.
     * @param fromInitial    Optional. Defines which state to use, see {@link #getZitiEntityProperty(JsonPointer, Boolean)}.
     * @return The Entity Property value from the requested Ziti Event entity JSON, or MissingNode.
     */
    default JsonNode getZitiEntityProperty(ZitiEntityChangeEntityProperties entityProperty, @Nullable Boolean fromInitial) {
        return getZitiEntityProperty(entityProperty.getJsonPointer(), fromInitial);
    }

    /**
     * Retrieve any Ziti entity property.
     *
     * The entity properties may be available in either the 'initial' or 'final' state. When it is required to compare
     * changes, this method can be called twice to retrieve values from each of the 'initial' and 'final' states.
     *
     * @param propertyPointer The RFC 6901 JSON Pointer location for the desired property.
     * @param fromInitial     Optional. Defines which state to use:
     *                         * `false` - Return the final state value
     *                         * `true` - Return the initial state value
     *                         * `null` - Use the final state if present, otherwise the initial state. Throws if neither
     *                                    is present or a present state is corrupted.
     * @return The property value, or MissingNode if not present.
     */
    default JsonNode getZitiEntityProperty(JsonPointer propertyPointer, @Nullable Boolean fromInitial) {
        // An absent state maps to MissingNode, which looks the same as a property missing from a
        // present state.
        return getEntityJson(fromInitial)
                .map(jsonNode -> jsonNode.at(propertyPointer))
                .orElse(MissingNode.getInstance());
    }


    /**
     * Check if the value of one of the Ziti Entity properties has changed.
     *
     * @param propertyPointer The JSON Pointer location of the entity property.
     * @return True if the initial and final state values differ. False if they are the same.
     * @see #getZitiEntityProperty(JsonPointer, Boolean)
     */
    default boolean isZitiEntityPropertyChanged(JsonPointer propertyPointer){
        // Each call parses both states again. A property missing from both sides gives MissingNode
        // twice and compares equal, so the result is false.
        JsonNode initialValue = getZitiEntityProperty(propertyPointer, true);
        JsonNode finalValue = getZitiEntityProperty(propertyPointer, false);
        // JsonNode.equals compares deeply, so nested objects and arrays are compared by content.
        return !initialValue.equals(finalValue);
    }

    private String getRequiredPropertyAsText(ZitiEntityChangeEventProperties property) {
        JsonNode jsonNode = getZitiEvent().at(property.getJsonPointer());

        // JSON null is not treated as missing here; it fails the text check below instead.
        if (jsonNode == null || jsonNode.isMissingNode()) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message.  ZitiEvent JSON is missing required property: %s".formatted(property));
        }

        // Only string nodes pass; numbers and booleans are rejected rather than stringified.
        if (!jsonNode.isTextual()) {
            throw new IllegalStateException("Invalid Ziti Entity Change Message.  Expected JSON String value type at Ziti event's '%s' JSON property, but found value of type: %s".formatted(property, jsonNode.getNodeType()));
        }

        return jsonNode.asText();
    }

    private Optional<String> getOptionalPropertyAsText(ZitiEntityChangeEventProperties property) {
        JsonNode jsonNode = getZitiEvent().at(property.getJsonPointer());

        // Unlike the required variant, a wrong value type is silently reported as empty.
        if (jsonNode == null || jsonNode.isMissingNode() || !jsonNode.isTextual()) {
            return Optional.empty();
        }

        return Optional.of(jsonNode.asText());
    }


    /**
     * For the present this always tries to coerce to an object node.
     * @param jsonNode The JSON object node, or a JSON string holding a JSON object.
     * @return The {@link com.fasterxml.jackson.databind.node.ObjectNode} for the 'jsonNode' argument, or an empty
     *         Optional when the node is missing or null.
     * @throws IllegalStateException if the json node was present but either corrupted or of the wrong type for coercion.
     */
    private Optional<JsonNode> coerceToJsonObjectNode(JsonNode jsonNode){

        // JSON null counts as an absent state, the same as a missing key.
        if (jsonNode == null || jsonNode.isMissingNode() || jsonNode.isNull()) {
            return Optional.empty();
        }

        if (jsonNode.isObject()) {
            return Optional.of(jsonNode);
        }

        if (jsonNode.isTextual()) {
            try {
                // The state may be a JSON string holding an object, e.g. "{\"id\":\"a\"}". It is
                // parsed and checked again recursively, so a string holding another string is
                // unwrapped once more.
                final JsonNode coercedJson = JSON_MAPPER.readTree(jsonNode.asText());
                return coerceToJsonObjectNode(coercedJson);
            } catch (JsonProcessingException jpe) {
                throw new IllegalStateException(
                        "Invalid Ziti Entity Change Message.  Can not coerce the Json String into a Json Node.  See caused by.", jpe);
            }
        }

        // Arrays, numbers and booleans cannot stand in for an entity state.
        throw new IllegalStateException("Invalid Ziti Entity Change Message.  Can not coerce a %s to a Json Node type".formatted(jsonNode.getNodeType()));
    }



}
