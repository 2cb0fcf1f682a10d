package com.brameto.lagudemybanyuwangioffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval ms on the main thread. The owner posts task and sets running to
 * start it; reset stops it.
 */
public class BlinkTimer
{
	final Handler handler = new Handler(Looper.getMainLooper());
	int interval = 500;
	boolean running;
	final Runnable task;

	public BlinkTimer(final Runnable runnable)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				runnable.run();
				if (running)
					handler.postDelayed(this, interval);
			}
		};
	}

	public void reset()
	{
		running = false;
		handler.removeCallbacks(task);
	}
}
