package io.taltenor.messaging.ziti.cluster;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.messaging.ziti.ZitiEventMessage;

import jakarta.validation.constraints.NotNull;

import java.time.DateTimeException;
import java.time.Instant;
import java.util.Optional;

/**
 * Adds typed access to the wrapped Ziti cluster event. Required properties throw
 * IllegalStateException when they are absent or invalid, and optional ones return null.
 */
public interface ZitiClusterMessage
	extends ZitiEventMessage
{
	/**
	 * <p>
	 * Convenience method delegates to
	 * {@link #getZitiEventProperty(JsonPointer)}
	 *
	 * @param messageProperty a {@link ZitiClusterEventProperties} value
	 *                        representing a JSON top-level property from the
	 *                        wrapped Ziti Cluster message.
	 * @return A {@link JsonNode} value for the requested {@link ZitiClusterMessage}
	 * JSON node.
	 * <p>
	 * Will return null if there is no message found associated with the
	 * {@link JsonPointer} to the requested message JSON property.
	 */
	default JsonNode getZitiEventProperty( ZitiClusterEventProperties messageProperty )
	{
		return getZitiEventProperty( messageProperty.getJsonPointer() );
	}

	@NotNull ZitiClusterMessageType getClusterMessageType();
	
	default @JsonIgnore @NotNull String getZitiEventType()
	{
		return getRequiredPropertyAsText( ZitiClusterEventProperties.EventType );
	}

	/**
	 * Instant.parse accepts only ISO-8601 instants in UTC, ending in Z. An offset-less local time
	 * fails to parse.
	 */
	default @JsonIgnore @NotNull Instant getZitiTimestamp()
	{
		ZitiClusterEventProperties property = ZitiClusterEventProperties.Timestamp;

		String rawTimestamp = getRequiredPropertyAsText( property );

		try
		{
			return Instant.parse( rawTimestamp );
		}
		catch ( DateTimeException e )
		{
			// A parse failure is reported the same way as a missing or non-text property, so
			// callers handle a single exception type.
			throw new IllegalStateException(
				"Invalid Ziti Cluster message. The %s property value '%s' is not a valid ISO formatted time."
					.formatted( property.getJsonPointer(), rawTimestamp ) );
		}
	}

	/**
	 * This property is optional. It yields null when it is absent or not a JSON string, rather
	 * than throwing as the required getters do.
	 */
	default @JsonIgnore String getEventSrcId() {
		return Optional.ofNullable(getZitiEventProperty(ZitiClusterEventProperties.eventSrcId.getJsonPointer()))
			.filter(JsonNode::isTextual)
			.map(JsonNode::textValue)
			.orElse(null);
	}

	private String getRequiredPropertyAsText( ZitiClusterEventProperties property )
	{
		// at() returns a MissingNode rather than null for an absent path, so the isMissingNode
		// check is what detects a missing property.
		JsonNode jsonNode = getZitiEvent().at( property.getJsonPointer() );

		if ( jsonNode == null || jsonNode.isMissingNode() )
		{
			throw new IllegalStateException(
				"Invalid Ziti Cluster Message. ZitiEvent JSON is missing required property: %s"
					.formatted( property ) );
		}
		else if ( !jsonNode.isTextual() )
		{
			throw new IllegalStateException(
				"Invalid Ziti Cluster Message. Expected JSON String value type at Ziti message's '%s' JSON property, but found value of type: %s"
					.formatted( property, jsonNode.getNodeType() ) );
		}

		return jsonNode.asText();
	}
}
