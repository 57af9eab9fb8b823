/*
 * Lists the four fields read from an SDK event's JSON, each compiled once into a JSON Pointer when
 * the enum loads.
 */
package io.taltenor.messaging.ziti.sdk;

import com.fasterxml.jackson.core.JsonPointer;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public enum ZitiSdkEventProperties {

    EventType("/event_type"),
    Timestamp("/timestamp"),
    EventSrcId("/event_src_id"),
    IdentityId("/identity_id");

    private final JsonPointer jsonPointer;

    ZitiSdkEventProperties(String jsonPointer) {
        this.jsonPointer = JsonPointer.compile(jsonPointer);
    }

}
