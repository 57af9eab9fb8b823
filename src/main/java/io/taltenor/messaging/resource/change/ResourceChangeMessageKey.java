/*
 * Builds the dot-separated AMQP keys for resource change messages: routingKey when publishing, and
 * bindingKey from a builder when subscribing. Prefix and version are fixed initializers that the
 * builder cannot set.
 */
package io.taltenor.messaging.resource.change;

import io.taltenor.messaging.util.RoutingKeyUtil;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.FieldNameConstants;

@Getter
@FieldNameConstants(asEnum = true)
@Builder(builderMethodName = "has")
public class ResourceChangeMessageKey {

    public static final ResourceChangeMessageKeyBuilder ANY = has();

    private final String prefix = "ResourceChange";
    private final String version = "v1";

    private final ResourceChangeMessage.ChangeType changeType;
    private final String resourceType;

    /**
     * Writes prefix and version as literals, so they must stay in step with the fields above. For
     * an UPDATED change of type t, the key is ResourceChange.v1.UPDATED.t.
     */
    public static final String routingKey(ResourceChangeMessage message) {
        return new StringBuilder()
                .append("ResourceChange").append('.')
                .append("v1").append('.')
                .append(message.getChangeType()).append('.')
                .append(message.getResourceType())
                .toString();
    }

    public static final String bindingKey(ResourceChangeMessageKeyBuilder builder) {
        return builder.build().toKey();
    }

    /**
     * Builds the key from this instance's field values through the Lombok-generated Fields enum.
     */
    public String toKey() {
        return RoutingKeyUtil.getRoutingKeyFromFields(this, Fields.values());
    }

    @Override
    public String toString() {
        return toKey();
    }
}
