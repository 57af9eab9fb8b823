/*
 * A router event message whose type is fixed to ROUTER_OFFLINE. All stored data, including the raw
 * event JSON, goes to BaseZitiMessage, and the ZitiRouterMessage defaults read event fields from
 * that JSON.
 */
package io.taltenor.messaging.ziti.router;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.BaseZitiMessage;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A Ziti event message reporting that a Ziti router went offline.
 */

@EqualsAndHashCode(callSuper = true)
@ToString(onlyExplicitlyIncluded = true)
public final class ZitiRouterOfflineMessage extends BaseZitiMessage implements ZitiRouterMessage {

    /**
     * Ignored by Jackson because the type follows from the class, not from any stored field.
     */
    @JsonIgnore
    @Override
    public ZitiRouterMessageType getZitiRouterMessageType() {
        return ZitiRouterMessageType.ROUTER_OFFLINE;
    }


    public ZitiRouterOfflineMessage(
            @JsonProperty("id") UUID id,
            @JsonProperty("networkGroupId") UUID networkGroupId,
            @JsonProperty("networkId") UUID networkId,
            @JsonProperty("networkGroupName") String networkGroupName,
            @JsonProperty("networkName") String networkName,
            @JsonProperty("zitiEvent") JsonNode zitiEvent) {
        super(id, networkGroupId, networkId, networkGroupName, networkName, zitiEvent);
    }

}
