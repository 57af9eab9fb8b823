/*
 * Maps each field of a Ziti entity state document to a JSON Pointer, compiled once when the enum
 * loads.
 */
package io.taltenor.messaging.ziti.change;

import com.fasterxml.jackson.core.JsonPointer;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString(onlyExplicitlyIncluded = true)
@Accessors(fluent = false)
public enum ZitiEntityChangeEntityProperties {

    Id("/id"),
    Name("/name"),
    CreatedAt("/createdAt"),
    UpdatedAt("/updatedAt"),
    Tags("/tags"),
    ;

    @Getter
    @ToString.Include
    private final JsonPointer jsonPointer;

    /**
     * JsonPointer.compile throws on a malformed pointer, so a bad constant fails at class
     * initialisation rather than at lookup.
     */
    ZitiEntityChangeEntityProperties(String jsonPointer) {
        this.jsonPointer = JsonPointer.compile(jsonPointer);
    }
}
