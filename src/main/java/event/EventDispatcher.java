/*
 * Runs posted tasks one after another on a single background thread, so state handlers are called
 * off the poster's thread and in the order posted.
 */
package event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers posted tasks one at a time, in the order posted, on its own thread.
 */
public class EventDispatcher
{
	public final ExecutorService executor = Executors.newSingleThreadExecutor();

	public void post(EventTask task)
	{
		executor.execute(task);
	}
}
