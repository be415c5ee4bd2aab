package event;

/**
 * Held by a connection; while one is set, readWithTimeout refuses to read.
 */
public interface ReadHandler
{
}
