package event;

/**
 * Held by a connection until its threads are released.
 */
public interface ErrorHandler
{
}
