// Stand-in for the maker's auth-client library (io.taltenor.auth.domainv2), which no registry serves.
package io.taltenor.auth.domainv2.domain;

import lombok.Value;

@Value
public class Domain {
    String code;
}
