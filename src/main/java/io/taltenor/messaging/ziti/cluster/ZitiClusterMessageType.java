package io.taltenor.messaging.ziti.cluster;

/**
 * Enum representing known Ziti Cluster message types.
 */
public enum ZitiClusterMessageType
{
	PEER_CONNECTED,
	PEER_DISCONNECTED,
	MEMBERS_CHANGED,
	LEADERSHIP_GAINED,
	LEADERSHIP_LOST,
	STATE_RO,
	STATE_RW,
	STATE_HAS_LEADER,
	STATE_IS_LEADERLESS;

	/**
	 * Decodes an Underlying Ziti Cluster event type value to a
	 * {@link ZitiClusterMessageType} value.
	 *
	 * @param zitiClusterEventType A raw Ziti cluster event's eventType property
	 *                             value.
	 * @return A {@link ZitiClusterMessageType} value decoded from the given Ziti
	 * controller event type property value.
	 *
	 * @throws IllegalStateException if the Ziti event type is unidentifiable.
	 */
	public static ZitiClusterMessageType fromZitiClusterEventType( String zitiClusterEventType )
		throws IllegalStateException
	{
		try
		{
			// Upper-cases the raw type and turns dots into underscores. For example,
			// "state.has.leader" becomes STATE_HAS_LEADER.
			return Enum.valueOf( ZitiClusterMessageType.class,
				zitiClusterEventType.toUpperCase().replace( ".", "_" ) );
		}
		catch ( IllegalArgumentException | NullPointerException e )
		{
			// Both null input and an unknown name become IllegalStateException, with the original
			// exception kept as the cause.
			throw new IllegalStateException( "Invalid ZitiClusterMessageType: " + zitiClusterEventType, e );
		}
	}
}
