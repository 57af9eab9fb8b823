/*
 * Supplies a default AuthMetaResolver that works out a resource's domain code, type code and
 * ancestry path from the auth client's ResourceResolver, based on the resource's runtime class.
 * The path method takes the class-level domain and type, adds the id from the ResourceIdResolver
 * bean, asks the resolver for the ancestry, and flattens it into one colon-separated string.
 */
package io.taltenor.messaging.resource.change;

import io.taltenor.auth.clientv2.ResourceResolver;
import io.taltenor.auth.domainv2.ancestry.ResourceIdPath;
import io.taltenor.auth.domainv2.domain.Domain;
import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * The class is named as a string so the condition can be checked without loading it. When the auth
 * client is absent, this configuration registers no default AuthMetaResolver.
 */
@ConditionalOnClass(name = "io.taltenor.auth.clientv2.ResourceResolver")
public class AuthConditionalConfiguration {

    @Bean
    @ConditionalOnMissingBean(AuthMetaResolver.class)
    public AuthMetaResolver authMetaResolver(final ResourceResolver resourceResolver, ResourceIdResolver resourceIdResolver) {
        return new AuthMetaResolver() {
            @Override
            @NotNull
            public String getResourceType(Object resource) {
                return resourceResolver.getResourceType(resource.getClass()).getCode();
            }

            @Override
            @NotNull
            public String getResourcePath(Object resource) {
                Domain domain = resourceResolver.resolveDomain(resource.getClass());
                ResourceType resourceType = resourceResolver.getResourceType(resource.getClass());
                UUID resourceId = resourceIdResolver.apply(resource);
                ResourceIdPath resourceIdPath = resourceResolver.getResourceIdPath(resourceType, resourceId, resource);

                // Each ancestry element appends type, colon, id and colon after the domain code,
                // so the builder always ends with one extra colon.
                StringBuilder path = new StringBuilder(128).append(domain.getCode()).append(':');
                resourceIdPath.getPath().forEach(element ->
                        path.append(element.getResourceType().getCode()).append(':').append(element.getResourceId()).append(':'));
                // Drops that last colon. With domain code d and ancestry [(a, u1), (b, u2)], the
                // builder holds d:a:u1:b:u2: and returns d:a:u1:b:u2. With an empty ancestry it
                // holds d: and returns d.
                path.deleteCharAt(path.length()-1);
                return path.toString();
            }

            @Override
            @NotNull
            public String getResourceDomain(Object resource) {
                return resourceResolver.resolveDomain(resource.getClass()).getCode();
            }
        };
    }
}
