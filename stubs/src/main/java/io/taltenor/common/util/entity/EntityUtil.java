// Stand-in for the maker's common-util library (io.taltenor.common.util.entity), which no registry serves.
package io.taltenor.common.util.entity;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import lombok.experimental.UtilityClass;

@UtilityClass
public class EntityUtil {

    /**
     * The entity's UUID id, read through its {@code getId()} accessor.
     */
    public UUID getId(Object entity) {
        try {
            return (UUID) entity.getClass().getMethod("getId").invoke(entity);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassCastException e) {
            throw new IllegalArgumentException("No UUID id accessor on " + entity.getClass().getName(), e);
        }
    }

}
