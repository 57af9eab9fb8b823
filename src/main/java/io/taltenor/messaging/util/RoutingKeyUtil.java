/*
 * Builds a dot-separated routing key by reading, through reflection, the fields of an object whose
 * names equal the given enum constants' names, in argument order. A null field becomes the "*"
 * wildcard, and passing no enums yields an empty string.
 */
package io.taltenor.messaging.util;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RoutingKeyUtil {

    @SafeVarargs
    public <F extends Enum<F>> String getRoutingKeyFromFields(Object key, F... keyFieldEnums) {
        Class<?> keyType = key.getClass();

        return Arrays.stream(keyFieldEnums).map(e -> e.name())
            .map(fieldName -> {
                try {
                    // getDeclaredField only sees fields declared on the runtime class itself, not
                    // inherited ones; a missing or unreadable field ends up as an
                    // IllegalStateException.
                    Field field = keyType.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(key);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            })
            .map(keyToken -> {
                if (null == keyToken) {
                    // Example: constants region and type, with region "eu" and type null, give
                    // "eu.*".
                    return "*";
                }
                return keyToken.toString();
            })
            .collect(Collectors.joining("."));
    }

}
