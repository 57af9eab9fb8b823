/*
 * Lists the three kinds of entity change and parses Ziti's textual change type into one.
 */
package io.taltenor.messaging.ziti.change;

public enum ZitiEntityChangeMessageType {
    CREATED,
    UPDATED,
    DELETED;

    public static ZitiEntityChangeMessageType fromZitiChangeType(String zitiChangeType) throws IllegalStateException {
        try {
            // Upper-casing makes the match case-insensitive, so "updated" yields UPDATED; a null
            // input raises NullPointerException, caught below.
            return Enum.valueOf(ZitiEntityChangeMessageType.class, zitiChangeType.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e){
            throw new IllegalStateException("Invalid ZitiEntityChangeMessageType: " + zitiChangeType, e);
        }
    }
}
