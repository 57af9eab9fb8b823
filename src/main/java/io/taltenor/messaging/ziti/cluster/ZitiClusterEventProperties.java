package io.taltenor.messaging.ziti.cluster;

import com.fasterxml.jackson.core.JsonPointer;

import lombok.Getter;
import lombok.ToString;

/**
 * This is a convenience enum which provides localized type safe support for
 * commonly used {@link ZitiClusterMessage} JSON properties.
 */
@Getter
@ToString
public enum ZitiClusterEventProperties
{
	/**
	 * Each constant compiles its pointer once when the enum loads; a malformed pointer string
	 * makes JsonPointer.compile throw and the enum fails to initialize.
	 */
	EventType("/eventType"),

	Timestamp("/timestamp"),

	Peers("/peers"),

	eventSrcId("/event_src_id"),

	leaderId("/leader_id"), // HasLeader

	;

	private final JsonPointer jsonPointer;

	ZitiClusterEventProperties( String jsonPointer )
	{
		this.jsonPointer = JsonPointer.compile( jsonPointer );
	}
}
