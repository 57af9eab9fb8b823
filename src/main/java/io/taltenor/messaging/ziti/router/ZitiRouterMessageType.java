/*
 * Maps a router type string to a constant by upper-casing it and turning hyphens into underscores,
 * so "router-online" becomes ROUTER_ONLINE.
 */
package io.taltenor.messaging.ziti.router;

/**
 * Ziti Router Messages are categorized by subject-based type fields.
 */
public enum ZitiRouterMessageType {

    ROUTER_ONLINE,
    ROUTER_OFFLINE;

    public static ZitiRouterMessageType fromZitiRouterType(String zitiRouterType) throws IllegalStateException {
        try {
            return Enum.valueOf(ZitiRouterMessageType.class, zitiRouterType.toUpperCase().replace("-", "_"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // Null input and unknown names both become IllegalStateException, keeping the original
            // cause.
            throw new IllegalStateException("Invalid ZitiRouterMessageType: " + zitiRouterType, e);
        }
    }

}
