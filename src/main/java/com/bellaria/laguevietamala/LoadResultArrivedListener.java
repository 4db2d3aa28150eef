/*
 * Receives a finished PendingTask's input and output on the main thread.
 */
package com.bellaria.laguevietamala;

/**
 * Hears the result of a background task: what it was given and what it found.
 */
public interface LoadResultArrivedListener
{
	void onLoadResultArrived(Object input, Object output);
}
