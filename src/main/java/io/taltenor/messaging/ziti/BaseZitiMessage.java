/*
 * Abstract holder for the fields every Ziti event message carries, set by its public all-arguments
 * constructor and read through the generated getters.
 */
package io.taltenor.messaging.ziti;

import com.fasterxml.jackson.databind.JsonNode;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PACKAGE)
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor_ = @ConstructorProperties({"id", "networkGroupId", "networkId", "networkGroupName", "networkName", "zitiEvent"}))
public abstract class BaseZitiMessage {
    UUID id;
    UUID networkGroupId;
    UUID networkId;
    String networkGroupName;
    String networkName;
    JsonNode zitiEvent;
}
