package io.taltenor.messaging.ziti.cluster;

import io.taltenor.messaging.util.RoutingKeyUtil;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldNameConstants;

/**
 * Amqp topic exchange routing key used for publishing or subscribing to a
 * Ziti Cluster message.
 */
@Getter
@Accessors( fluent = false )
@Builder( builderClassName = "ZitiClusterMessageKeyBuilder", builderMethodName = "has" )
@FieldNameConstants( innerTypeName = "Fields", asEnum = true )
public class ZitiClusterMessageKey
{
	/**
	 * This builder has no clusterMessageType set. The object is shared, so setting a field on it
	 * affects every later use of ANY.
	 */
	public static final ZitiClusterMessageKeyBuilder ANY = has(); // omits all fields

	/**
	 * Final fields with initializers are left out of the Lombok builder, so the prefix and version
	 * can't be overridden.
	 */
	private final String prefix = "ZitiCluster";
	private final String version = "v1";
	private final String clusterMessageType;

	/**
	 * Static utility method that returns the default routing key for a given
	 * {@link ZitiClusterMessage}.
	 *
	 * @param message {@link ZitiClusterMessage} for which the key is issued.
	 * @return {@link String} having the default routing key for the given
	 * {@link ZitiClusterMessage}.
	 */
	public static String routingKey( ZitiClusterMessage message )
	{
		// Built by hand rather than through toKey, so it must stay in step with prefix and
		// version. Example: ZitiCluster.v1.PEER_CONNECTED.
		return "ZitiCluster.v1." + message.getClusterMessageType();
	}

	/**
	 * Static utility method that returns the amqp topic exchange wildcard
	 * routing key binding.
	 *
	 * @param builder Customized builder with requested field values.
	 * @return {@link String} having the constructed amqp topic exchange wildcard
	 * binding key using the requested {@link ZitiClusterMessageKey} field values.
	 * <p>
	 * Never blank.
	 */
	public static String bindingKey( ZitiClusterMessageKeyBuilder builder )
	{
		return builder.build().toKey();
	}

	public String toKey()
	{
		// The Fields enum follows declaration order, so key segments come out as prefix, version,
		// clusterMessageType.
		return RoutingKeyUtil.getRoutingKeyFromFields( this, ZitiClusterMessageKey.Fields.values() );
	}

	@Override
	public String toString()
	{
		return toKey();
	}
}
