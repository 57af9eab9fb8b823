/*
 * Contract for turning any resource object into the domain, type and path strings carried on
 * change messages.
 */
package io.taltenor.messaging.resource.change;

import jakarta.validation.constraints.NotNull;

public interface AuthMetaResolver {
    @NotNull
    String getResourceDomain(Object resource);

    @NotNull
    String getResourceType(Object resource);

    @NotNull
    String getResourcePath(Object resource);
}
