package shoutcast;

// SKELETON: to be written for real
public class StreamServer
{
	public static void ensureStarted() { }
}
