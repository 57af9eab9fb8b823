// Stand-in for the maker's auth-client library (io.taltenor.auth.domainv2), which no registry serves.
package io.taltenor.auth.domainv2.ancestry;

import io.taltenor.auth.domainv2.resourcetype.ResourceType;

import java.util.List;
import java.util.UUID;

import lombok.Value;

/**
 * The ancestry of a resource, from the outermost element to the resource itself.
 */
@Value
public class ResourceIdPath {

    List<Element> path;

    @Value
    public static class Element {
        ResourceType resourceType;
        UUID resourceId;
    }

}
