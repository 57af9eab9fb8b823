package io.taltenor.messaging.resource.change;

import java.util.UUID;
import java.util.function.Function;

/**
 * A {@link Function} that resolves the UUID id of a resource from a resource object.
 */
@FunctionalInterface
public interface ResourceIdResolver extends Function<Object, UUID> {}
