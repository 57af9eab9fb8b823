/*
 * Maps an SDK type string to a constant by upper-casing it and turning hyphens into underscores,
 * so "sdk-status-unknown" becomes SDK_STATUS_UNKNOWN.
 */
package io.taltenor.messaging.ziti.sdk;

/**
 * Ziti SDK Messages are categorized by subject-based type fields.
 */
public enum ZitiSdkMessageType {

    SDK_ONLINE,
    SDK_OFFLINE,
    SDK_STATUS_UNKNOWN;

    public static ZitiSdkMessageType fromZitiSdkType(String zitiSdkType) throws IllegalStateException {
        try {
            return Enum.valueOf(ZitiSdkMessageType.class, zitiSdkType.toUpperCase().replace("-", "_"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // Null input and unknown names both become IllegalStateException, keeping the original
            // cause.
            throw new IllegalStateException("Invalid ZitiSdkMessageType: " + zitiSdkType, e);
        }
    }

}
