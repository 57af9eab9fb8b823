/*
 * Lists the four fields read from a router event's JSON, each compiled once into a JSON Pointer
 * when the enum loads.
 */
package io.taltenor.messaging.ziti.router;

import com.fasterxml.jackson.core.JsonPointer;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public enum ZitiRouterEventProperties {

    EventType("/event_type"),
    Timestamp("/timestamp"),
    EventSrcId("/event_src_id"),
    RouterId("/router_id");

    private final JsonPointer jsonPointer;

    ZitiRouterEventProperties(String jsonPointer) {
        this.jsonPointer = JsonPointer.compile(jsonPointer);
    }

}
