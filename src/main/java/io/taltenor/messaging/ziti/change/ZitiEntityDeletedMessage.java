/*
 * Concrete message for an entity deletion; all data comes from the base envelope and the
 * change-message defaults, and only the change type is fixed here.
 */
package io.taltenor.messaging.ziti.change;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.BaseZitiMessage;

import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * With no own fields, equality rests on the inherited envelope values, and toString includes no
 * field values.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(onlyExplicitlyIncluded = true)
public final class ZitiEntityDeletedMessage extends BaseZitiMessage implements ZitiEntityChangeMessage {

    /**
     * Ignored by Jackson, so serialized JSON never carries the change type; readers pick this
     * class from context instead.
     */
    @JsonIgnore
    @Override
    public ZitiEntityChangeMessageType getChangeType() {
        return ZitiEntityChangeMessageType.DELETED;
    }

    /**
     * The JsonProperty names tie each JSON property to the matching base field when Jackson builds
     * a deletion message.
     */
    public ZitiEntityDeletedMessage(@JsonProperty("id") UUID id, @JsonProperty("networkGroupId") UUID networkGroupId,
                                    @JsonProperty("networkId") UUID networkId,
                                    @JsonProperty("networkGroupName") String networkGroupName,
                                    @JsonProperty("networkName") String networkName,
                                    @JsonProperty("zitiEvent") JsonNode zitiEvent) {
        super(id, networkGroupId, networkId, networkGroupName, networkName, zitiEvent);
    }

}
