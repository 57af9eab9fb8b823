// Stand-in for the maker's auth-client library (io.taltenor.auth.clientv2), which no registry serves.
package io.taltenor.auth.clientv2;

import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves the auth domain and resource type of the resource classes that the host registers.
 */
public class ResourceResolver {

    private final Map<Class<?>, Domain> domains = new ConcurrentHashMap<>();
    private final Map<Class<?>, ResourceType> resourceTypes = new ConcurrentHashMap<>();

    public ResourceResolver register(Class<?> resourceClass, Domain domain, ResourceType resourceType) {
        domains.put(resourceClass, domain);
        resourceTypes.put(resourceClass, resourceType);
        return this;
    }

    public ResourceType getResourceType(Class<?> resourceClass) {
        return registered(resourceTypes, resourceClass);
    }

    public Domain resolveDomain(Class<?> resourceClass) {
        return registered(domains, resourceClass);
    }

    public ResourceIdPath getResourceIdPath(ResourceType resourceType, UUID resourceId, Object resource) {
        return new ResourceIdPath(List.of(new ResourceIdPath.Element(resourceType, resourceId)));
    }

    private static <T> T registered(Map<Class<?>, T> registry, Class<?> resourceClass) {
        return Optional.ofNullable(registry.get(resourceClass)).orElseThrow(() ->
                new IllegalArgumentException("Resource class not registered: " + resourceClass.getName()));
    }

}
