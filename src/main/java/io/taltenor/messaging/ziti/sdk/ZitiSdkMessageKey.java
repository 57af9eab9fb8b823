package io.taltenor.messaging.ziti.sdk;

import io.taltenor.messaging.util.RoutingKeyUtil;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * Routing keys for Ziti SDK domain messages.
 * Used to facilitate efficient filtering and routing of messages.
 * <p>
 * Example ZitiSdk* message routing keys:
 * <pre><code>
 *     ZitiSdk.v1.SDK_OFFLINE
 *     ZitiSdk.v1.SDK_ONLINE
 *     ZitiSdk.v1.SDK_STATUS_UNKNOWN
 *     ...
 * </code></pre>
 * <p>
 * Example routing key binding patterns:
 * <pre>
 *     ZitiSdk.v1.SDK_OFFLINE              All SDK_OFFLINE messages
 * </pre>
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderMethodName = "has")
@FieldNameConstants(asEnum = true)
public class ZitiSdkMessageKey {

    // Builder with no fields set, used for binding patterns
    public static final ZitiSdkMessageKeyBuilder ANY = has();

    /**
     * Lombok's builder skips initialized final fields, so prefix and version stay fixed. Only
     * sdkMessageType can be set.
     */
    private final String prefix = "ZitiSdk";
    private final String version = "v1";
    /**
     * The SDK message type:
     *
     * <ul>
     *     <li>SDK_OFFLINE</li>
     *     <li>SDK_ONLINE</li>
     *     <li>SDK_STATUS_UNKNOWN</li>
     * </ul>
     */
    private final String sdkMessageType;

    /**
     * Built by hand rather than through toKey, so it must match prefix and version. For example,
     * it yields ZitiSdk.v1.SDK_OFFLINE.
     */
    public static String routingKey(ZitiSdkMessage message) {
        return "ZitiSdk.v1." + message.getSdkMessageType();
    }

    /**
     * For ANY, sdkMessageType is null; RoutingKeyUtil decides how a null field is rendered in the
     * pattern.
     */
    public static String bindingKey(ZitiSdkMessageKeyBuilder builder) {
        return builder.build().toKey();
    }

    /**
     * Segments follow the Fields enum in declaration order: prefix, version, sdkMessageType.
     */
    public String toKey() {
        return RoutingKeyUtil.getRoutingKeyFromFields(this, Fields.values());
    }

    @Override
    public String toString() {
        return toKey();
    }

}
