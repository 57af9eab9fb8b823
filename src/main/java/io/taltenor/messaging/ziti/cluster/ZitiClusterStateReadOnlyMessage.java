/*
 * Wraps a STATE_RO cluster event; the class name differs from its constant, which keeps the short
 * STATE_RO form that appears in the routing key.
 */
package io.taltenor.messaging.ziti.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.BaseZitiMessage;

import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Value;

/**
 * Ziti Cluster STATE_RO message.
 */
@Value
@EqualsAndHashCode( callSuper = true )
public class ZitiClusterStateReadOnlyMessage
	extends BaseZitiMessage implements ZitiClusterMessage
{
	@Override
	public @JsonIgnore ZitiClusterMessageType getClusterMessageType()
	{
		// This gives the routing key "ZitiCluster.v1.STATE_RO", and an eventType of "state.ro"
		// also decodes to this constant.
		return ZitiClusterMessageType.STATE_RO;
	}

	/**
	 * This is the creator Jackson uses; it neither checks the event nor reads its type.
	 */
	public ZitiClusterStateReadOnlyMessage(
		@JsonProperty( "id" ) UUID id,
		@JsonProperty( "networkGroupId" ) UUID networkGroupId,
		@JsonProperty( "networkId" ) UUID networkId,
		@JsonProperty( "networkGroupName" ) String networkGroupName,
		@JsonProperty( "networkName" ) String networkName,
		@JsonProperty( "zitiEvent" ) JsonNode zitiEvent )
	{
		super( id, networkGroupId, networkId, networkGroupName, networkName, zitiEvent );
	}
}
