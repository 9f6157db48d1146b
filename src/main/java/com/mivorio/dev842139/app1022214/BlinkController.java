/*
 * Repeats a Runnable on the main thread while a flag is set: startBlinking sets the flag and posts
 * tick once, tick runs the Runnable and posts itself again, and stopBlinking clears the flag and
 * removes the pending post. The first run comes one period after the start.
 */
package com.mivorio.dev842139.app1022214;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while blinking, e.g. to toggle a view on
 * and off. The Runnable keeps its own on/off state.
 */
public class BlinkController
{
	private static final long PERIOD_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean blinking;
	private final Runnable tick = new Runnable()
	{
		@Override
		public void run()
		{
			// If the Runnable itself calls stopBlinking, the post after it still goes out; this
			// check makes that last tick do nothing and ends the chain.
			if (blinking)
			{
				blink.run();
				handler.postDelayed(this, PERIOD_MILLIS);
			}
		}
	};

	public BlinkController(Runnable blink)
	{
		this.blink = blink;
	}

	/**
	 * A second call while blinking keeps the one running chain, so the period stays even.
	 */
	public void startBlinking()
	{
		if (!blinking)
		{
			blinking = true;
			handler.postDelayed(tick, PERIOD_MILLIS);
		}
	}

	public void stopBlinking()
	{
		blinking = false;
		handler.removeCallbacks(tick);
	}
}
