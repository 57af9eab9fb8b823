package io.taltenor.messaging.ziti.router;

import io.taltenor.messaging.util.RoutingKeyUtil;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldNameConstants;

/**
 * Routing keys for Ziti Router domain messages.
 * Used to facilitate efficient filtering and routing of messages.
 * <p>
 * Example ZitiRouter* message routing keys:
 * <pre><code>
 *     ZitiRouter.v1.ROUTER_ONLINE
 *     ZitiRouter.v1.ROUTER_OFFLINE
 *     ...
 * </code></pre>
 * <p>
 * Example routing key binding patterns:
 * <pre>
 *     ZitiRouter.v1.ROUTER_ONLINE                All ROUTER_ONLINE messages
 * </pre>
 */
@Getter
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@Builder(builderMethodName = "has")
@FieldNameConstants(asEnum = true)
public class ZitiRouterMessageKey {

    // Builder with no fields set, used for binding patterns
    public static final ZitiRouterMessageKeyBuilder ANY = has();

    /**
     * Lombok's builder skips initialized final fields, so prefix and version stay fixed. Only
     * routerMessageType can be set.
     */
    private final String prefix = "ZitiRouter";
    private final String version = "v1";
    /**
     * The router message type:
     *
     * <ul>
     *     <li>ROUTER_ONLINE</li>
     *     <li>ROUTER_OFFLINE</li>
     * </ul>
     */
    private final String routerMessageType;

    /**
     * Built by hand rather than through toKey, so it must stay in step with prefix and version.
     * For example, it yields ZitiRouter.v1.ROUTER_ONLINE.
     */
    public static String routingKey(ZitiRouterMessage message) {
        return "ZitiRouter.v1." + message.getZitiRouterMessageType();
    }

    /**
     * For ANY, routerMessageType is null; RoutingKeyUtil decides how a null field is rendered in
     * the pattern.
     */
    public static String bindingKey(ZitiRouterMessageKeyBuilder builder) {
        return builder.build().toKey();
    }

    /**
     * Segments follow the Fields enum in declaration order: prefix, version, routerMessageType.
     */
    public String toKey() {
        return RoutingKeyUtil.getRoutingKeyFromFields(this, Fields.values());
    }

    @Override
    public String toString() {
        return toKey();
    }

}
