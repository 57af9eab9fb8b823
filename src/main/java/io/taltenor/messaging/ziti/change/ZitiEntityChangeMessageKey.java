package io.taltenor.messaging.ziti.change;

import io.taltenor.messaging.util.RoutingKeyUtil;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The routing/topic key for Ziti entity change messages.
 *
 * The key value is a string composed of the fields "prefix", "version", "changeType" and "zitiEntityType".
 * A '*' wildcard can be used in either/or both of the "changeType" and "zitiEntityType" fields, to filter via the
 * Exchange to specified Queues.
 *
 * The structure of the key is:
 *   ZitiEntityChange.v1.<changeType>.<zitiEntityType>,  where `changeType` can be of `CREATED`, `UPDATED`,
 *   `DELETED` or `*` and `zitiEntityType` can be any entity type, or `*`.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor_ = @ConstructorProperties({"changeType", "zitiEntityType"}))
@Getter
@Builder(builderClassName = "ZitiEntityChangeMessageKeyBuilder", builderMethodName = "has", access = AccessLevel.PUBLIC)
public class ZitiEntityChangeMessageKey {

    // A single shared builder with no fields set; its setter methods mutate and return this same
    // instance.
    public static final ZitiEntityChangeMessageKeyBuilder ANY = ZitiEntityChangeMessageKey.has();

    // Initialised final fields are left out of the Lombok constructor and builder, so only
    // changeType and zitiEntityType are settable, matching @ConstructorProperties.
    private final String prefix = "ZitiEntityChange";
    private final String version = "v1";
    private final String changeType;
    private final String zitiEntityType;

    public static String routingKey(ZitiEntityChangeMessage message) {
        // Prefix and version are written out here rather than read from the fields, so both places
        // must change together. For example: ZitiEntityChange.v1.UPDATED.<entity type>.
        return "ZitiEntityChange.v1." + message.getChangeType() + "." + message.getZitiEntityType();
    }

    public static String bindingKey(ZitiEntityChangeMessageKeyBuilder builder) {
        return builder.build().toKey();
    }


    public String toKey() {
        // Segments follow the declaration order of Fields.
        return RoutingKeyUtil.getRoutingKeyFromFields(this, Fields.values());
    }


    @Override
    public String toString() {
        return toKey();
    }

    // Constant order sets the key segment order, and each name must match a field of this class.
    public enum Fields {
        prefix, version, changeType, zitiEntityType,
    }
}
