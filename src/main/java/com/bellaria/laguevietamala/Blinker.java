/*
 * Repeats a runnable on the main looper every interval ms while running is true. Set running, then
 * post task once to start it; clear running to stop it.
 */
package com.bellaria.laguevietamala;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds while running is set.
 */
public class Blinker
{
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long interval = 500;
	public boolean running;
	public final Runnable task;

	public Blinker(final Runnable runnable)
	{
		task = new Runnable() {
			@Override
			public void run()
			{
				if (running)
				{
					runnable.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
