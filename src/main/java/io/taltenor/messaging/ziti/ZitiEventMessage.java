package io.taltenor.messaging.ziti;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.springframework.lang.Nullable;

/**
 * This is the common view of a Ziti event envelope, implemented by the change message classes
 * through their BaseZitiMessage getters.
 */
public interface ZitiEventMessage {

    @NotNull
    UUID getNetworkGroupId();

    @NotNull
    UUID getNetworkId();

    @Nullable
    String getNetworkName();

    @NotNull
    UUID getId();

    /**
     * Provides the raw Ziti event payload as a JSON tree.  Prefer using {@link #getZitiEventProperty(JsonPointer)}, or
     * any subtype {@link ZitiEventMessage} specific methods to retrieve the event data.
     *
     * @return The raw payload from the Ziti event.
     */
    @NotNull
    JsonNode getZitiEvent();

    /**
     * Retrieve an event property located by the given {@link JsonPointer}.
     *
     * @param propertyPointer The {@link JsonPointer} (likely from an enum type) to the desired property.
     * @return The value of the property if any, otherwise the {@link com.fasterxml.jackson.databind.node.MissingNode}
     */
    default JsonNode getZitiEventProperty(JsonPointer propertyPointer) {
        // JsonNode.at never returns null; an absent path gives MissingNode, so callers test
        // isMissingNode() rather than null.
        return getZitiEvent().at(propertyPointer);
    }

}
