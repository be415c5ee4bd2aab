/*
 * Holds one state event: the handler captured at construction, the event id and whether the link
 * was lost. When run on the dispatcher thread, it passes the id and flag to that handler.
 */
package event;

import app.connection.ConnectionBase;

/**
 * One state event. The handler is taken when the task is made, because disconnect() clears the
 * connection's handlers right after posting.
 */
public class EventTask implements Runnable
{
	public final StateHandler stateHandler;
	public final int id;
	public final boolean connectionLost;

	public EventTask(ConnectionBase connection, int id, boolean connectionLost)
	{
		this.stateHandler = connection.stateHandler;
		this.id = id;
		this.connectionLost = connectionLost;
	}

	@Override
	public void run()
	{
		// A connection with no handler set at construction time gives null here, and the event is
		// dropped without error.
		if(stateHandler != null)
		{
			stateHandler.onStateChanged(id, connectionLost);
		}
	}
}
