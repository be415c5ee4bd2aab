/*
 * Receives each state event of a connection, with its id and whether the link was lost.
 */
package event;

/**
 * Told of a connection's state events: 1000 connected, 1001 disconnected.
 */
public interface StateHandler
{
	void onStateChanged(int id, boolean connectionLost);
}
