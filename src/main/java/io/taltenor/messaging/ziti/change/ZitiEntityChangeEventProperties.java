/*
 * Maps each field of a Ziti change event to a compiled JSON Pointer; nested pointers such as
 * /metadata/author/id step through object levels.
 */
package io.taltenor.messaging.ziti.change;

import com.fasterxml.jackson.core.JsonPointer;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(onlyExplicitlyIncluded = true)
@Accessors(fluent = false)
public enum ZitiEntityChangeEventProperties {

    EventId("/eventId"),
    EventType("/eventType"),
    Timestamp("/timestamp"),
    /**
     * Author and version sit under a metadata object, one level deeper than the other event
     * fields.
     */
    AuthorId("/metadata/author/id"),
    AuthorName("/metadata/author/name"),
    Version("/metadata/version"),
    EntityType("/entityType"),
    /**
     * These two point at whole entity documents rather than scalar values.
     */
    InitialState("/initialState"),
    FinalState("/finalState"),
    ;

    @Getter
    @ToString.Include
    private final JsonPointer jsonPointer;

    ZitiEntityChangeEventProperties(String jsonPointer) {
        this.jsonPointer = JsonPointer.compile(jsonPointer);
    }

}
