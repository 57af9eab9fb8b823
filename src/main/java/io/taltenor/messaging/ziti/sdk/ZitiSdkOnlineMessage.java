/*
 * An SDK event message whose type is fixed to SDK_ONLINE. All stored data, including the raw event
 * JSON, goes to BaseZitiMessage, and the ZitiSdkMessage defaults read event fields from that JSON.
 */
package io.taltenor.messaging.ziti.sdk;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.BaseZitiMessage;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A Ziti event message reporting that a Ziti SDK came online.
 */

@EqualsAndHashCode(callSuper = true)
@ToString(onlyExplicitlyIncluded = true)
public final class ZitiSdkOnlineMessage extends BaseZitiMessage implements ZitiSdkMessage {

    /**
     * Ignored by Jackson because the type follows from the class, not from any stored field.
     */
    @JsonIgnore
    @Override
    public ZitiSdkMessageType getSdkMessageType() {
        return ZitiSdkMessageType.SDK_ONLINE;
    }


    public ZitiSdkOnlineMessage(
            @JsonProperty("id") UUID id,
            @JsonProperty("networkGroupId") UUID networkGroupId,
            @JsonProperty("networkId") UUID networkId,
            @JsonProperty("networkGroupName") String networkGroupName,
            @JsonProperty("networkName") String networkName,
            @JsonProperty("zitiEvent") JsonNode zitiEvent) {
        super(id, networkGroupId, networkId, networkGroupName, networkName, zitiEvent);
    }

}
